package com.pelvanix.datacontracts;

public class FirewallNotInstalledOnHostEventUI extends EventBaseUI {
}
