package com.pelvanix.datacontracts;

public class VeloCloudThresholdExceededEventUI extends EventBaseUI {
}
