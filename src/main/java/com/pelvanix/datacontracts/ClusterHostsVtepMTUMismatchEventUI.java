package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Cluster Hosts Vtep MTUMismatch".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ClusterHostsVtepMTUMismatchEventUI extends EventBaseUI {
}
