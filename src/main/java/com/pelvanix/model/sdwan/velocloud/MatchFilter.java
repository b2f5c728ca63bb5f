/*
 * Narrows a source or destination match by IP address, VLAN and port range; DestinationMatch and
 * SourceMatch each hold one.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.IpAddress;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class MatchFilter {
    private IpAddress ip;
    /**
     * An int, so an absent VLAN reads as 0.
     */
    private int vlan;
    private PolicyPortRange portRange;

    public IpAddress getIp() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public PolicyPortRange getPortRange() {
        return portRange;
    }

    public void setPortRange(PolicyPortRange portRange) {
        this.portRange = portRange;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }
}
