package com.pelvanix.datacontracts;

public class NSXTControllerConnectivityDownEventUI extends EventBaseUI {
}
