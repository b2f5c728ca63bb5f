package com.pelvanix.datacontracts;

public class SDWanLinkTrafficThresholdEventUI extends EventBaseUI {
}
