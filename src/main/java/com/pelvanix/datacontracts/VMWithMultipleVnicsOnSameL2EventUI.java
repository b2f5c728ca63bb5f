package com.pelvanix.datacontracts;

public class VMWithMultipleVnicsOnSameL2EventUI extends EventBaseUI {
}
