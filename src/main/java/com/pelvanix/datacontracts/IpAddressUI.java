package com.pelvanix.datacontracts;

public class IpAddressUI extends PelvanixBaseUiObject {
}
