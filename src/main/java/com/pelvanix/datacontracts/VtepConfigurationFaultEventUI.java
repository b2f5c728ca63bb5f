package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Vtep Configuration Fault".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VtepConfigurationFaultEventUI extends EventBaseUI {
}
