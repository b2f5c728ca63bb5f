package com.pelvanix.datacontracts;

public class NSXTEventUI extends EventBaseUI {
}
