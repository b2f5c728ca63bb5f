package com.pelvanix.datacontracts;

public class SegmentMismatchEventUI extends EventBaseUI {
}
