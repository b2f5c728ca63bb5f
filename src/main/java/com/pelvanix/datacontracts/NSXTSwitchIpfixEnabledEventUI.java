package com.pelvanix.datacontracts;

public class NSXTSwitchIpfixEnabledEventUI extends EventBaseUI {
}
