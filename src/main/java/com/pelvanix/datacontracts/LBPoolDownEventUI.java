package com.pelvanix.datacontracts;

public class LBPoolDownEventUI extends EventBaseUI {
}
