package com.pelvanix.datacontracts;

public class PanNsxNotInRegisteredStateEventUI extends EventBaseUI {
}
