package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.IpAddress;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyNAT {
    private IpAddress destinationIp;
    private IpAddress sourceIp;

    public IpAddress getDestinationIp() {
        return destinationIp;
    }

    public void setDestinationIp(IpAddress destinationIp) {
        this.destinationIp = destinationIp;
    }

    public IpAddress getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(IpAddress sourceIp) {
        this.sourceIp = sourceIp;
    }
}
