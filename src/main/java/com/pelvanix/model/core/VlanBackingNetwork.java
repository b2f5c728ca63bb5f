package com.pelvanix.model.core;

/**
 * A vlan backing network, as part of the model.
 */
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
