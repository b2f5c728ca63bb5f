package com.pelvanix.datacontracts;

public class StaticRouteTableUI extends PelvanixBaseUiObject {
}
