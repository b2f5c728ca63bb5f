package com.pelvanix.datacontracts;

public class NSXEdgeSplitBrainEventUI extends EventBaseUI {
}
