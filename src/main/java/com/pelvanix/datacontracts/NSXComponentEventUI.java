package com.pelvanix.datacontracts;

public class NSXComponentEventUI extends EventBaseUI {
}
