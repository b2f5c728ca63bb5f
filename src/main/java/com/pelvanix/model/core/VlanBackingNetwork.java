package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A vlan backing network, as part of the model. Stored with its class, so that the backing of a
 * VXLAN (VmwareVxlanBackingNetwork) is read back as what it was.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class", defaultImpl = VlanBackingNetwork.class)
public class VlanBackingNetwork extends BackingNetwork {
    private String networkId;
    private Reference transportZoneRef;
    private Vlan vlan;

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public Reference getTransportZoneRef() {
        return transportZoneRef;
    }

    public void setTransportZoneRef(Reference transportZoneRef) {
        this.transportZoneRef = transportZoneRef;
    }

    public Vlan getVlan() {
        return vlan;
    }

    public void setVlan(Vlan vlan) {
        this.vlan = vlan;
    }
}
