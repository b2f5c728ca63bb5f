package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTDouble Vlan Tagging".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTDoubleVlanTaggingEventUI extends EventBaseUI {
}
