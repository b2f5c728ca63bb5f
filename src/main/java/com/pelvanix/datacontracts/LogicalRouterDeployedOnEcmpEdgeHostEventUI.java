package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Logical Router Deployed On Ecmp Edge Host".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class LogicalRouterDeployedOnEcmpEdgeHostEventUI extends EventBaseUI {
}
