package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Pan Device In Disconnected State".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class PanDeviceInDisconnectedStateEventUI extends EventBaseUI {
}
