package com.pelvanix.datacontracts;

public class IpRouteTableUI extends PelvanixBaseUiObject {
}
