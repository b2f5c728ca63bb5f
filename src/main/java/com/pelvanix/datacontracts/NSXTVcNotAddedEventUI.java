package com.pelvanix.datacontracts;

public class NSXTVcNotAddedEventUI extends EventBaseUI {
}
