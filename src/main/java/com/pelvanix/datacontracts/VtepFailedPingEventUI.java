package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Vtep Failed Ping".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VtepFailedPingEventUI extends EventBaseUI {
}
