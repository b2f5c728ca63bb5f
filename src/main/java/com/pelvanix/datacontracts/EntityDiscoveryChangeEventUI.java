package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Entity Discovery Change".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class EntityDiscoveryChangeEventUI extends EventBaseUI {
}
