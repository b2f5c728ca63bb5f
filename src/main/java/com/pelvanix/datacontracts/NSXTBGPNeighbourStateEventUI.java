package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTBGPNeighbour State".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTBGPNeighbourStateEventUI extends EventBaseUI {
}
