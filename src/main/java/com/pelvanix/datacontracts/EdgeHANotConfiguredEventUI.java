package com.pelvanix.datacontracts;

public class EdgeHANotConfiguredEventUI extends EventBaseUI {
}
