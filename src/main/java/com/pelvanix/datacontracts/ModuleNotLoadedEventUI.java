package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Module Not Loaded".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ModuleNotLoadedEventUI extends EventBaseUI {
}
