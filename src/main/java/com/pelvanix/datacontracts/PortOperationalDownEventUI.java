package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Port Operational Down".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class PortOperationalDownEventUI extends EventBaseUI {
}
