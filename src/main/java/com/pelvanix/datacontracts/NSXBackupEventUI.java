package com.pelvanix.datacontracts;

public class NSXBackupEventUI extends EventBaseUI {
}
