package com.pelvanix.datacontracts;

public class NSXBackupNotScheduledEventUI extends EventBaseUI {
}
