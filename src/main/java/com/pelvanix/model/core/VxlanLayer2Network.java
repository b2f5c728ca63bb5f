package com.pelvanix.model.core;

/**
 * Entity: vxlan layer2 network.
 */
public class VxlanLayer2Network extends Layer2Network {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VxlanLayer2Network.config";

    private String scopeType;
    private String virtualWireType;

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

    public void addLayer2ManagementDomain(Reference value) {
        getLayer2ManagementDomains().add(value);
    }
}
