package com.pelvanix.model.aws.core;

/**
 * The kind of next hop of an AWS route, with the value the route carries as its next hop type.
 */
public enum AWSNextHopType {
    EGRESS_ONLY_INTERNET_GATEWAY("egress-only-internet-gateway"),
    GATEWAY("gateway"),
    INSTANCE("instance"),
    LOCAL("local"),
    NAT_GATEWAY("nat-gateway"),
    NETWORK_INTERFACE("network-interface"),
    PEERING_CONNECTION("vpc-peering-connection"),
    TRANSIT_GATEWAY("transit-gateway");

    private final String value;

    AWSNextHopType(String value) {
        this.value = value;
    }

    /**
     * @return the value as the vendor API writes it
     */
    public String getValue() {
        return value;
    }
}
