package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXController Cluster Majority".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXControllerClusterMajorityEventUI extends EventBaseUI {
}
