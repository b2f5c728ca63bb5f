package com.pelvanix.datacontracts;

public class EdgeNetworksNotReachableEventUI extends EventBaseUI {
}
