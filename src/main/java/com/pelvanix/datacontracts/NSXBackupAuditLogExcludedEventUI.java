package com.pelvanix.datacontracts;

public class NSXBackupAuditLogExcludedEventUI extends EventBaseUI {
}
