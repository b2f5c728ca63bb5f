package com.pelvanix.model.core;

/**
 * A physical vxlan L2 backing network, as part of the model.
 */
public class PhysicalVxlanL2BackingNetwork {
    private String networkId;

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }
}
