package com.pelvanix.datacontracts;

public class NSXTStandaloneHostsEventUI extends EventBaseUI {
}
