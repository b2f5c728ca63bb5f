package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTSwitch Ipfix Enabled".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTSwitchIpfixEnabledEventUI extends EventBaseUI {
}
