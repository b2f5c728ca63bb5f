package com.pelvanix.datacontracts;

public class HardwareVTEPPortDownEventUI extends EventBaseUI {
}
