package com.pelvanix.datacontracts.veriflow;

import com.pelvanix.datacontracts.EventBaseUI;

public class NativeVlanMismatchEventUI extends EventBaseUI {
}
