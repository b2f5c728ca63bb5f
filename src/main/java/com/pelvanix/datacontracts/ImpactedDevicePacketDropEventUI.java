package com.pelvanix.datacontracts;

public class ImpactedDevicePacketDropEventUI extends EventBaseUI {
}
