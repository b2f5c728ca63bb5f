package com.pelvanix.datacontracts;

public class NSXTMtuMismatchEventUI extends EventBaseUI {
}
