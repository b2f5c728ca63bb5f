package com.pelvanix.model.cloud.azure.core;

public enum AzureNextHopType {
    INTERNET,
    NONE,
    VIRTUAL_APPLIANCE,
    VIRTUAL_NETWORK,
    VIRTUAL_NETWORK_GATEWAY,
    VIRTUAL_NETWORK_PEERING,
    VIRTUAL_NETWORK_SERVICE_ENDPOINT
}
