package com.pelvanix.datacontracts;

public class HostFeatureVersionMismatchEventUI extends EventBaseUI {
}
