package com.pelvanix.datacontracts;

public class ThresholdExceededMetricEventUI extends EventBaseUI {
}
