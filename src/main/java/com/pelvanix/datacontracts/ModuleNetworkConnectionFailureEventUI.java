package com.pelvanix.datacontracts;

public class ModuleNetworkConnectionFailureEventUI extends EventBaseUI {
}
