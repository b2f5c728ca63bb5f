/*
 * Holds the links and addressing of the entity: what it is connected to, a single IPv4 address and
 * a set of IP addresses, its layer-2 network, the reference named lp, and a VLAN tag. All are
 * plain bean properties, with no checks between them.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: CIF.
 */
public class CIF extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CIF.config";

    private Reference connectedTo;
    /**
     * Kept apart from ipAddresses; setting one does not change the other.
     */
    private IpV4Address iPv4Address;
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private Reference layer2Network;
    private Reference lp;
    /**
     * A primitive long, so an unset tag reads 0 and cannot be told apart from a tag that was set
     * to 0.
     */
    private long vlanTag;

    public Reference getConnectedTo() {
        return connectedTo;
    }

    public void setConnectedTo(Reference connectedTo) {
        this.connectedTo = connectedTo;
    }

    public IpV4Address getIPv4Address() {
        return iPv4Address;
    }

    public void setIPv4Address(IpV4Address iPv4Address) {
        this.iPv4Address = iPv4Address;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Reference getLp() {
        return lp;
    }

    public void setLp(Reference lp) {
        this.lp = lp;
    }

    public long getVlanTag() {
        return vlanTag;
    }

    public void setVlanTag(long vlanTag) {
        this.vlanTag = vlanTag;
    }
}
