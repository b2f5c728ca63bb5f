package com.pelvanix.datacontracts;

public class StaticRoutingInstanceUI extends PelvanixBaseUiObject {
}
