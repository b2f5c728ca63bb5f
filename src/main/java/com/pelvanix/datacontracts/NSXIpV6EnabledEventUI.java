package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXIp V6 Enabled".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXIpV6EnabledEventUI extends EventBaseUI {
}
