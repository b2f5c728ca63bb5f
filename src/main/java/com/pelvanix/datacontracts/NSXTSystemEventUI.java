package com.pelvanix.datacontracts;

public class NSXTSystemEventUI extends EventBaseUI {
}
