package com.pelvanix.datacontracts;

public class NSXBackupNotRecordedEventUI extends EventBaseUI {
}
