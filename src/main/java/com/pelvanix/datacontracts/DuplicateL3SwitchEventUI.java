package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Duplicate L3 Switch".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class DuplicateL3SwitchEventUI extends EventBaseUI {
}
