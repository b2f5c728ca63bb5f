package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTNo Uplink Connectivity".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTNoUplinkConnectivityEventUI extends EventBaseUI {
}
