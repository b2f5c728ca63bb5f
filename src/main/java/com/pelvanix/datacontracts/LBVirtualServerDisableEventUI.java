package com.pelvanix.datacontracts;

public class LBVirtualServerDisableEventUI extends EventBaseUI {
}
