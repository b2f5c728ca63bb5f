package com.pelvanix.datacontracts;

public class NSXTDoubleVlanTaggingEventUI extends EventBaseUI {
}
