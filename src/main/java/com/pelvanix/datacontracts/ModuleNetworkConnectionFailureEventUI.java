package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Module Network Connection Failure".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ModuleNetworkConnectionFailureEventUI extends EventBaseUI {
}
