package com.pelvanix.datacontracts;

public class NSXTNoUplinkConnectivityEventUI extends EventBaseUI {
}
