package com.pelvanix.datacontracts;

public class L2NetworkUplinkMissingEventUI extends EventBaseUI {
}
