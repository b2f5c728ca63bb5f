package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Host Network Control Plane Not Synced".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class HostNetworkControlPlaneNotSyncedEventUI extends EventBaseUI {
}
