package com.pelvanix.model.core;

/**
 * Entity: physical vxlan layer2 network.
 */
public class PhysicalVxlanLayer2Network extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PhysicalVxlanLayer2Network.config";

    private PhysicalVxlanL2BackingNetwork backingNetwork;
    private ILayer2Network.BackingNetworkType backingNetworkType;
    private String scopeType;
    private ILayer2Network.VirtualWireType virtualWireType;

    public PhysicalVxlanL2BackingNetwork getBackingNetwork() {
        return backingNetwork;
    }

    public void setBackingNetwork(PhysicalVxlanL2BackingNetwork backingNetwork) {
        this.backingNetwork = backingNetwork;
    }

    public ILayer2Network.BackingNetworkType getBackingNetworkType() {
        return backingNetworkType;
    }

    public void setBackingNetworkType(ILayer2Network.BackingNetworkType backingNetworkType) {
        this.backingNetworkType = backingNetworkType;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public ILayer2Network.VirtualWireType getVirtualWireType() {
        return virtualWireType;
    }

    public void setVirtualWireType(ILayer2Network.VirtualWireType virtualWireType) {
        this.virtualWireType = virtualWireType;
    }
}
