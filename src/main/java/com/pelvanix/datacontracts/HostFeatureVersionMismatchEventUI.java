package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Host Feature Version Mismatch".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class HostFeatureVersionMismatchEventUI extends EventBaseUI {
}
