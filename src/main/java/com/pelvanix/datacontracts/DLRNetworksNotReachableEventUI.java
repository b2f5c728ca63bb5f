package com.pelvanix.datacontracts;

public class DLRNetworksNotReachableEventUI extends EventBaseUI {
}
