package com.pelvanix.datacontracts;

public class StaticRouteUI extends PelvanixBaseUiObject {
}
