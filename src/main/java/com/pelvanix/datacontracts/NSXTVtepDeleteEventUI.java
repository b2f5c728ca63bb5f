package com.pelvanix.datacontracts;

public class NSXTVtepDeleteEventUI extends EventBaseUI {
}
