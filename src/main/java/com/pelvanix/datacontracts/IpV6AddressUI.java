package com.pelvanix.datacontracts;

public class IpV6AddressUI extends PelvanixBaseUiObject {
}
