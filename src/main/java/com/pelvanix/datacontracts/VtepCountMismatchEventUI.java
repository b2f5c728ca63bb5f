package com.pelvanix.datacontracts;

public class VtepCountMismatchEventUI extends EventBaseUI {
}
