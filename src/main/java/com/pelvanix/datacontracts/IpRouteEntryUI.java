package com.pelvanix.datacontracts;

public class IpRouteEntryUI extends PelvanixBaseUiObject {
}
