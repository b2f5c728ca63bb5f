package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Module Unhealthy".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ModuleUnhealthyEventUI extends EventBaseUI {
}
