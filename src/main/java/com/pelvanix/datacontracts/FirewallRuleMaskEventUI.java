package com.pelvanix.datacontracts;

public class FirewallRuleMaskEventUI extends EventBaseUI {
}
