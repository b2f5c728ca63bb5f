/*
 * Records a BGP neighbor as realized: its local AS as free text, its IP address, and an
 * insertion-ordered set of references to its BGP connections.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: realized BGP neighbor.
 */
public class RealizedBGPNeighbor extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.RealizedBGPNeighbor.config";
    /**
     * Kept as a String, so the AS number is not parsed or range-checked here.
     */
    private String localAS;
    private IpAddress ipAddress;

    /**
     * Starts empty. Reference equality, on model key and property group, drops a connection that
     * is added twice.
     */
    private Set<Reference> bgpConnections = new LinkedHashSet<>();

    public Set<Reference> getBgpConnections() {
        return bgpConnections;
    }

    public void setBgpConnections(Set<Reference> bgpConnections) {
        this.bgpConnections = bgpConnections;
    }

    /**
     * Adds to the current set, so a set installed by setBgpConnections is changed in place.
     */
    public void addBgpConnection(Reference value) {
        getBgpConnections().add(value);
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLocalAS() {
        return localAS;
    }

    public void setLocalAS(String localAS) {
        this.localAS = localAS;
    }
}
