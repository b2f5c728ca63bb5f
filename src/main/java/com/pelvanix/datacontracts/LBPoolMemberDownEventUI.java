package com.pelvanix.datacontracts;

public class LBPoolMemberDownEventUI extends EventBaseUI {
}
