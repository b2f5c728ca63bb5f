package com.pelvanix.datacontracts;

public class IpAddressChangeEventUI extends EventBaseUI {
}
