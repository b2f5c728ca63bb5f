package com.pelvanix.datacontracts;

public class NSXControllerClusterMajorityEventUI extends EventBaseUI {
}
