package com.pelvanix.datacontracts;

public class EdgeVMNotRespondingEventUI extends EventBaseUI {
}
