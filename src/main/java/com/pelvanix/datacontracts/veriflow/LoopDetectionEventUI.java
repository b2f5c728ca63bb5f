package com.pelvanix.datacontracts.veriflow;

import com.pelvanix.datacontracts.EventBaseUI;

public class LoopDetectionEventUI extends EventBaseUI {
}
