package com.pelvanix.datacontracts;

public class NSXTStandaloneHostsWithoutVcEventUI extends EventBaseUI {
}
