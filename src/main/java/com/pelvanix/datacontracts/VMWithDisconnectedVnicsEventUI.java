package com.pelvanix.datacontracts;

public class VMWithDisconnectedVnicsEventUI extends EventBaseUI {
}
