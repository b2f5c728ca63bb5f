package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Hybrid Connect Bgp Status Down".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class HybridConnectBgpStatusDownEventUI extends EventBaseUI {
}
