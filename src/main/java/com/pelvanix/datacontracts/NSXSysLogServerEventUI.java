package com.pelvanix.datacontracts;

public class NSXSysLogServerEventUI extends EventBaseUI {
}
