package com.pelvanix.datacontracts;

public class LBServiceNodeMultipleNicFoundEventUI extends EventBaseUI {
}
