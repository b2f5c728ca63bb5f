package com.pelvanix.datacontracts;

public class MTUMismatchEventUI extends EventBaseUI {
}
