package com.pelvanix.datacontracts;

public class VxLanRangeExhaustEventUI extends EventBaseUI {
}
