package com.pelvanix.datacontracts;

public class NSXControllersDeployedCountEventUI extends EventBaseUI {
}
