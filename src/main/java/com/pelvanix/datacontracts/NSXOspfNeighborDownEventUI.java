package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXOspf Neighbor Down".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXOspfNeighborDownEventUI extends EventBaseUI {
}
