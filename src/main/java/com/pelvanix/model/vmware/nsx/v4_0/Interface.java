/*
 * Extends BaseDataEntity with one interface's addressing, connection and label fields. It mirrors
 * a gateway-services-edge vnic but has connectedToId where the vnic has its portgroup and
 * sub-interface fields. Its nested AddressGroups reuses the vnic address-group shape by extending
 * it.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical interface as the programs store it in the config store.
 */
public class Interface extends BaseDataEntity {
    /**
     * Qualified with Interface to name this class's own nested AddressGroups subtype; null until
     * set.
     */
    private Interface.AddressGroups addressGroups;
    private String connectedToId;
    private Integer index;
    /**
     * Primitive, so an unset interface reads as not connected rather than null.
     */
    private boolean isConnected;
    private String label;
    private Integer mtu;
    private String type;

    public Interface.AddressGroups getAddressGroups() {
        return addressGroups;
    }

    public void setAddressGroups(Interface.AddressGroups addressGroups) {
        this.addressGroups = addressGroups;
    }

    public String getConnectedToId() {
        return connectedToId;
    }

    public void setConnectedToId(String connectedToId) {
        this.connectedToId = connectedToId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public boolean isIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The NSX address groups object as the collector sends it, read from JSON; the same form as an
     * edge vnic's.
     */
    public static class AddressGroups extends GatewayServicesEdge.Vnics.Vnic.AddressGroups {
    }
}
