package com.pelvanix.datacontracts;

public class NSXTExcludedVmFlowEventUI extends EventBaseUI {
}
