package com.pelvanix.datacontracts;

public class FirewallMembershipChangeEventUI extends EventBaseUI {
}
