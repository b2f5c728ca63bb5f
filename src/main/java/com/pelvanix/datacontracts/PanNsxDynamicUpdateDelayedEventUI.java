package com.pelvanix.datacontracts;

public class PanNsxDynamicUpdateDelayedEventUI extends EventBaseUI {
}
