package com.pelvanix.datacontracts;

public class VMCEntityLimitExceededBaseEventUI extends EventBaseUI {
}
