package com.pelvanix.datacontracts;

public class ImpactedSwitchPortPacketDropEventUI extends EventBaseUI {
}
