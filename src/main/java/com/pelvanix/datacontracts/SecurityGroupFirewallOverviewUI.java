package com.pelvanix.datacontracts;

public class SecurityGroupFirewallOverviewUI extends PelvanixBaseUiObject {
}
