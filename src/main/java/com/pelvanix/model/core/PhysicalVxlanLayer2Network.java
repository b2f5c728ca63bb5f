/*
 * A Layer2Network subtype that adds a scope type and a virtual wire type. Both stay null until
 * set, and nothing here checks them against each other.
 */
package com.pelvanix.model.core;

/**
 * Entity: physical vxlan layer2 network.
 */
public class PhysicalVxlanLayer2Network extends Layer2Network {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PhysicalVxlanLayer2Network.config";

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
}
