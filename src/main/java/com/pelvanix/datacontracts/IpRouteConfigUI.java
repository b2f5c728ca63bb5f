package com.pelvanix.datacontracts;

public class IpRouteConfigUI extends PelvanixBaseUiObject {
}
