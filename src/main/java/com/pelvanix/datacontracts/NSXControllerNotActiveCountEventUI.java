package com.pelvanix.datacontracts;

public class NSXControllerNotActiveCountEventUI extends EventBaseUI {
}
