package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Edge Missing Interface OSPFArea Mapping".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class EdgeMissingInterfaceOSPFAreaMappingEventUI extends EventBaseUI {
}
