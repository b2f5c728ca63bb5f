package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTVc Not Added".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTVcNotAddedEventUI extends EventBaseUI {
}
