package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Pan Nsx Fabric Agent Not Found On Host".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class PanNsxFabricAgentNotFoundOnHostEventUI extends EventBaseUI {
}
