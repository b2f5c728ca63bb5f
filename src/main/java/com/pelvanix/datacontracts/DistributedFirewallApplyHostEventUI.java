package com.pelvanix.datacontracts;

public class DistributedFirewallApplyHostEventUI extends EventBaseUI {
}
