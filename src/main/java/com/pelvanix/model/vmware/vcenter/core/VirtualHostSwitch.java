/*
 * Has the same shape as the host router, for a switch: a host's instance of a virtual switch, with
 * references to the host, the transport node, the virtual switch and its ports. Ports are
 * collected through addSwitchPort, which appends to whatever set is currently installed.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical virtual host switch as the programs store it in the config store.
 */
public class VirtualHostSwitch extends BaseDataEntity {
    private Reference host;
    /**
     * A HashSet, so a port that is already present by Reference equality is dropped. If
     * setSwitchPorts installs null, addSwitchPort throws NullPointerException.
     */
    private Set<Reference> switchPorts = new HashSet<>();
    private Reference transportNode;
    /**
     * Boxed, so an absent type reads as null rather than zero.
     */
    private Integer type;
    private String vendorType;
    private Reference virtualSwitch;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public Reference getTransportNode() {
        return transportNode;
    }

    public void setTransportNode(Reference transportNode) {
        this.transportNode = transportNode;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getVendorType() {
        return vendorType;
    }

    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;
    }

    public Reference getVirtualSwitch() {
        return virtualSwitch;
    }

    public void setVirtualSwitch(Reference virtualSwitch) {
        this.virtualSwitch = virtualSwitch;
    }

    public void addSwitchPort(Reference value) {
        getSwitchPorts().add(value);
    }
}
