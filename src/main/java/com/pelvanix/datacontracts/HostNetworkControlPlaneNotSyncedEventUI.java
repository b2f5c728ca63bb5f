package com.pelvanix.datacontracts;

public class HostNetworkControlPlaneNotSyncedEventUI extends EventBaseUI {
}
