package com.pelvanix.datacontracts;

public class FirewallRuleDataUI extends PelvanixBaseUiObject {
}
