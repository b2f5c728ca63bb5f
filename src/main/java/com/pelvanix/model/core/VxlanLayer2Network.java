/*
 * Layer 2 network entity for VXLANs that carries a scope type and a virtual wire type on top of
 * what Layer2Network holds. It can also add management domain references to itself and rename
 * itself.
 */
package com.pelvanix.model.core;

/**
 * Entity: vxlan layer2 network.
 */
public class VxlanLayer2Network extends Layer2Network {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VxlanLayer2Network.config";

    private ScopeType scopeType;
    private ILayer2Network.VirtualWireType virtualWireType;

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public ILayer2Network.VirtualWireType getVirtualWireType() {
        return virtualWireType;
    }

    public void setVirtualWireType(ILayer2Network.VirtualWireType virtualWireType) {
        this.virtualWireType = virtualWireType;
    }

    /**
     * Adds in place to the collection returned by the inherited getter rather than setting a new
     * collection.
     */
    public void addLayer2ManagementDomain(Reference value) {
        getLayer2ManagementDomains().add(value);
    }

    /** Names the network after the management domain it backs. */
    public void updateName(String name) {
        setName(name);
    }
}
