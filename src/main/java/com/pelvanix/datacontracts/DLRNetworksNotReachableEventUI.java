package com.pelvanix.datacontracts;

/**
 * The UI form of the event "DLRNetworks Not Reachable".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class DLRNetworksNotReachableEventUI extends EventBaseUI {
}
