package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXEdge BGPNeighbour Down".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXEdgeBGPNeighbourDownEventUI extends EventBaseUI {
}
