package com.pelvanix.datacontracts;

public class NatRuleLargeSubnetEventUI extends EventBaseUI {
}
