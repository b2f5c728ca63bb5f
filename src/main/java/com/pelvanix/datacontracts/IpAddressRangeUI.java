package com.pelvanix.datacontracts;

public class IpAddressRangeUI extends PelvanixBaseUiObject {
}
