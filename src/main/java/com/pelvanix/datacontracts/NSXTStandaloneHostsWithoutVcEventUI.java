package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTStandalone Hosts Without Vc".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTStandaloneHostsWithoutVcEventUI extends EventBaseUI {
}
