package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXBackup System Events Excluded".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXBackupSystemEventsExcludedEventUI extends EventBaseUI {
}
