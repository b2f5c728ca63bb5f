package com.pelvanix.datacontracts;

public class NSXIpV6EnabledEventUI extends EventBaseUI {
}
