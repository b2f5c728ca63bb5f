package com.pelvanix.datacontracts;

public class NSXFirewallDefaultAllowAllRulesEventUI extends EventBaseUI {
}
