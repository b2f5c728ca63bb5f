package com.pelvanix.datacontracts;

/**
 * The UI form of the event "IPSet Definition Mismatch".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class IPSetDefinitionMismatchEventUI extends EventBaseUI {
}
