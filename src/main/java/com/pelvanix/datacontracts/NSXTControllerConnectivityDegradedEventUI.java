package com.pelvanix.datacontracts;

public class NSXTControllerConnectivityDegradedEventUI extends EventBaseUI {
}
