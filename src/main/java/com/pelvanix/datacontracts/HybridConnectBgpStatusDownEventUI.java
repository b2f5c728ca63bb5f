package com.pelvanix.datacontracts;

public class HybridConnectBgpStatusDownEventUI extends EventBaseUI {
}
