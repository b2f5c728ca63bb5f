package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXEcmp Edge Down".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXEcmpEdgeDownEventUI extends EventBaseUI {
}
