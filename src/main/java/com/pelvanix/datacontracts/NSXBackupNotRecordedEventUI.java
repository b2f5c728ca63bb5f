package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXBackup Not Recorded".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXBackupNotRecordedEventUI extends EventBaseUI {
}
