package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Pan Nsx Dynamic Update Delayed".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class PanNsxDynamicUpdateDelayedEventUI extends EventBaseUI {
}
