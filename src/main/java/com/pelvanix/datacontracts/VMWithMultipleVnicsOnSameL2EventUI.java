package com.pelvanix.datacontracts;

/**
 * The UI form of the event "VMWith Multiple Vnics On Same L2".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VMWithMultipleVnicsOnSameL2EventUI extends EventBaseUI {
}
