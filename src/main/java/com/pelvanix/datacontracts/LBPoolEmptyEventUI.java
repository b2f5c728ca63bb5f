package com.pelvanix.datacontracts;

public class LBPoolEmptyEventUI extends EventBaseUI {
}
