package com.pelvanix.datacontracts;

public class NSXEdgeMtuMismatchEventUI extends EventBaseUI {
}
