package com.pelvanix.datacontracts;

public class DataSrcTempThresholdExceededEventUI extends EventBaseUI {
}
