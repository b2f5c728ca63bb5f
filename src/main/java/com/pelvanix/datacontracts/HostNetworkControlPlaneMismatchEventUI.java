package com.pelvanix.datacontracts;

public class HostNetworkControlPlaneMismatchEventUI extends EventBaseUI {
}
