package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTController Connectivity Degraded".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTControllerConnectivityDegradedEventUI extends EventBaseUI {
}
