package com.pelvanix.datacontracts;

public class HostNetworkControlPlaneConnectionFailureEventUI extends EventBaseUI {
}
