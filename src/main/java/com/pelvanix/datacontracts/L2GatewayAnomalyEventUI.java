package com.pelvanix.datacontracts;

/**
 * The UI form of the event "L2 Gateway Anomaly".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class L2GatewayAnomalyEventUI extends EventBaseUI {
}
