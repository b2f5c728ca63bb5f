package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Edge Not Deployed".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class EdgeNotDeployedEventUI extends EventBaseUI {
}
