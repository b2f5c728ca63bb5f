package com.pelvanix.datacontracts;

public class HostWithStaleFirewallRuleEventUI extends EventBaseUI {
}
