package com.pelvanix.datacontracts;

public class NSXTManagerConnectivityDownEventUI extends EventBaseUI {
}
