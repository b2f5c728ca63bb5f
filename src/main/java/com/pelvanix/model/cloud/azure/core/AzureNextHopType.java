package com.pelvanix.model.cloud.azure.core;

/**
 * The kind of next hop of an Azure route, with the value the route carries as its next hop type.
 */
public enum AzureNextHopType {
    INTERNET("Internet"),
    NONE("None"),
    VIRTUAL_APPLIANCE("VirtualAppliance"),
    VIRTUAL_NETWORK("VnetLocal"),
    VIRTUAL_NETWORK_GATEWAY("VirtualNetworkGateway"),
    VIRTUAL_NETWORK_PEERING("VNetPeering"),
    VIRTUAL_NETWORK_SERVICE_ENDPOINT("VirtualNetworkServiceEndpoint");

    private final String value;

    AzureNextHopType(String value) {
        this.value = value;
    }

    /**
     * @return the value as the vendor API writes it
     */
    public String getValue() {
        return value;
    }
}
