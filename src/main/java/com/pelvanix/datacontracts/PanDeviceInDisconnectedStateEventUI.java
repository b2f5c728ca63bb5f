package com.pelvanix.datacontracts;

public class PanDeviceInDisconnectedStateEventUI extends EventBaseUI {
}
