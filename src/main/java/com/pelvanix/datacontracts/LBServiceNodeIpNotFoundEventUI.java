package com.pelvanix.datacontracts;

public class LBServiceNodeIpNotFoundEventUI extends EventBaseUI {
}
