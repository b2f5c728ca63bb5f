package com.pelvanix.datacontracts;

public class L2NetworkDiameterExceededEventUI extends EventBaseUI {
}
