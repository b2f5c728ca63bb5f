package com.pelvanix.datacontracts;

public class VirtualDistributedRoutingEventUI extends EventBaseUI {
}
