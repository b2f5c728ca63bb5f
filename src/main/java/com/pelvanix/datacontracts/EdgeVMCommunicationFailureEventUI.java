package com.pelvanix.datacontracts;

public class EdgeVMCommunicationFailureEventUI extends EventBaseUI {
}
