/*
 * Holds a subnet's data: its CIDR as an IpAddress, its ipDomain and l2Network references, a
 * backing network id and a completeness flag.
 */
package com.pelvanix.model.core;

/**
 * Entity: subnet.
 */
public class Subnet extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Subnet.config";

    /**
     * A primitive int, so an id that was never set reads as 0.
     */
    private int backingNetworkId;
    private IpAddress cidr;
    /**
     * Defaults to false; nothing here sets it from the other fields.
     */
    private boolean complete;
    private Reference ipDomain;
    private Reference l2Network;

    public int getBackingNetworkId() {
        return backingNetworkId;
    }

    public void setBackingNetworkId(int backingNetworkId) {
        this.backingNetworkId = backingNetworkId;
    }

    public IpAddress getCidr() {
        return cidr;
    }

    public void setCidr(IpAddress cidr) {
        this.cidr = cidr;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Reference getIpDomain() {
        return ipDomain;
    }

    public void setIpDomain(Reference ipDomain) {
        this.ipDomain = ipDomain;
    }

    public Reference getL2Network() {
        return l2Network;
    }

    public void setL2Network(Reference l2Network) {
        this.l2Network = l2Network;
    }
}
