package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Impacted Switch Port Packet Drop".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ImpactedSwitchPortPacketDropEventUI extends EventBaseUI {
}
