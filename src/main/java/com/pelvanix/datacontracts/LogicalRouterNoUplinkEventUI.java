package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Logical Router No Uplink".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class LogicalRouterNoUplinkEventUI extends EventBaseUI {
}
