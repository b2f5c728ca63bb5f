package com.pelvanix.datacontracts;

public class ProtectionEventUI extends EventBaseUI {
}
