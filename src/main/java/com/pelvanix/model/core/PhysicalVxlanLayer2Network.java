package com.pelvanix.model.core;

/**
 * Entity: physical vxlan layer2 network.
 */
public class PhysicalVxlanLayer2Network extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PhysicalVxlanLayer2Network.config";

    private PhysicalVxlanL2BackingNetwork backingNetwork;
    private String backingNetworkType;
    private String scopeType;
    private String virtualWireType;

    public PhysicalVxlanL2BackingNetwork getBackingNetwork() {
        return backingNetwork;
    }

    public void setBackingNetwork(PhysicalVxlanL2BackingNetwork backingNetwork) {
        this.backingNetwork = backingNetwork;
    }

    public String getBackingNetworkType() {
        return backingNetworkType;
    }

    public void setBackingNetworkType(String backingNetworkType) {
        this.backingNetworkType = backingNetworkType;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getVirtualWireType() {
        return virtualWireType;
    }

    public void setVirtualWireType(String virtualWireType) {
        this.virtualWireType = virtualWireType;
    }
}
