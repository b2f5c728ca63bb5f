package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Edge Networks Not Reachable".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class EdgeNetworksNotReachableEventUI extends EventBaseUI {
}
