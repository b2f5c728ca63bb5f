package com.pelvanix.datacontracts;

public class NSXTRoutingAdvertisementEventUI extends EventBaseUI {
}
