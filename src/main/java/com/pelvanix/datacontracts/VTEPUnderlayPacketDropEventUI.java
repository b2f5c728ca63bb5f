package com.pelvanix.datacontracts;

public class VTEPUnderlayPacketDropEventUI extends EventBaseUI {
}
