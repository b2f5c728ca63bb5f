package com.pelvanix.datacontracts;

public class HardwareVTEPMismatchEventUI extends EventBaseUI {
}
