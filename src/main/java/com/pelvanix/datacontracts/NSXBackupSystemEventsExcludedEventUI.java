package com.pelvanix.datacontracts;

public class NSXBackupSystemEventsExcludedEventUI extends EventBaseUI {
}
