package com.pelvanix.datacontracts;

public class EdgeMissingInterfaceOSPFAreaMappingEventUI extends EventBaseUI {
}
