package com.pelvanix.datacontracts;

public class DistributedFirewallApplyVMEventUI extends EventBaseUI {
}
