package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Vx Lan Range Exhaust".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VxLanRangeExhaustEventUI extends EventBaseUI {
}
