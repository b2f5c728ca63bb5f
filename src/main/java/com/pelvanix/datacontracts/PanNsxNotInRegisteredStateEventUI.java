package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Pan Nsx Not In Registered State".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class PanNsxNotInRegisteredStateEventUI extends EventBaseUI {
}
