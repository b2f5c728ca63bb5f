package com.pelvanix.datacontracts;

public class ThresholdExceededEventUI extends EventBaseUI {
}
