package com.pelvanix.datacontracts;

public class EdgeNotHAEventUI extends EventBaseUI {
}
