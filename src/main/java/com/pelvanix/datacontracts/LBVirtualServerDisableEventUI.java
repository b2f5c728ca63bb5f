package com.pelvanix.datacontracts;

/**
 * The UI form of the event "LBVirtual Server Disable".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class LBVirtualServerDisableEventUI extends EventBaseUI {
}
