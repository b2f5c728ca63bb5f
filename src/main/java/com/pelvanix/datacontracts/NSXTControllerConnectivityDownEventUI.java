package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTController Connectivity Down".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTControllerConnectivityDownEventUI extends EventBaseUI {
}
