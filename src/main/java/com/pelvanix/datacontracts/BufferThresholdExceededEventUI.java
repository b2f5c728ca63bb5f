package com.pelvanix.datacontracts;

public class BufferThresholdExceededEventUI extends EventBaseUI {
}
