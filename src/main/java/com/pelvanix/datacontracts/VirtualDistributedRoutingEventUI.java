package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Virtual Distributed Routing".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VirtualDistributedRoutingEventUI extends EventBaseUI {
}
