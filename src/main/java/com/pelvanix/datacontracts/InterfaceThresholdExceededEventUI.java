package com.pelvanix.datacontracts;

public class InterfaceThresholdExceededEventUI extends EventBaseUI {
}
