/*
 * Holds one WAN overlay of an edge: references to the edge and its interface, a public IP address,
 * an MTU, and string fields for discovery, ISP, mode, type and two ids. Each accessor reads or
 * replaces one field directly, with no validation.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudWanOverlay extends BaseDataEntity {
    private Reference edge;
    /**
     * The interface reference is separate from the edge reference; nothing here checks that the
     * interface belongs to that edge.
     */
    private Reference edgeInterface;
    /**
     * discovery, mode and type are free text, so any value the filler supplies is kept as is.
     */
    private String discovery;
    private String internalId;
    private String isp;
    private String logicalId;
    private String mode;
    /**
     * A primitive int, so an overlay whose MTU was never set reports 0 rather than a real packet
     * size.
     */
    private int mtu;
    private IpAddress publicIpAddress;
    private String type;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Reference getEdgeInterface() {
        return edgeInterface;
    }

    public void setEdgeInterface(Reference edgeInterface) {
        this.edgeInterface = edgeInterface;
    }

    public String getDiscovery() {
        return discovery;
    }

    public void setDiscovery(String discovery) {
        this.discovery = discovery;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public IpAddress getPublicIpAddress() {
        return publicIpAddress;
    }

    public void setPublicIpAddress(IpAddress publicIpAddress) {
        this.publicIpAddress = publicIpAddress;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
