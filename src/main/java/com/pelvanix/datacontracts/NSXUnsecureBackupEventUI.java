package com.pelvanix.datacontracts;

public class NSXUnsecureBackupEventUI extends EventBaseUI {
}
