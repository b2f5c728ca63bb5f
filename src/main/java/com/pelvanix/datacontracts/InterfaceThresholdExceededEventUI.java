package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Interface Threshold Exceeded".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class InterfaceThresholdExceededEventUI extends EventBaseUI {
}
