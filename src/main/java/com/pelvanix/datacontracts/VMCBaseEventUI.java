package com.pelvanix.datacontracts;

public class VMCBaseEventUI extends EventBaseUI {
}
