package com.pelvanix.datacontracts;

public class VtepSubnetMismatchEventUI extends EventBaseUI {
}
