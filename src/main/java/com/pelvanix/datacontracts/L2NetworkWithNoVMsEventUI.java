package com.pelvanix.datacontracts;

public class L2NetworkWithNoVMsEventUI extends EventBaseUI {
}
