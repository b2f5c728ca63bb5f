package com.pelvanix.datacontracts;

public class LBPoolMemberVMDownEventUI extends EventBaseUI {
}
