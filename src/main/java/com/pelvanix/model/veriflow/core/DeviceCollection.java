/*
 * Holds one collected group as read from JSON: the devices in it, its interface collections, and
 * an id, a type, an HSRP id and a VLAN id. It only stores these values; nothing here checks them
 * or ties the devices to the interface collections.
 */
package com.pelvanix.model.veriflow.core;

import java.util.Collection;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class DeviceCollection {
    /**
     * Unlike Device's lists, both collections start null, so a group read without them returns
     * null rather than an empty collection.
     */
    private Collection<Device> devices;
    private int hsrpId;
    private String id;
    private Collection<InterfaceCollection> interfaceCollections;
    private String type;
    private int vlanId;

    public Collection<Device> getDevices() {
        return devices;
    }

    public void setDevices(Collection<Device> devices) {
        this.devices = devices;
    }

    public int getHsrpId() {
        return hsrpId;
    }

    public void setHsrpId(int hsrpId) {
        this.hsrpId = hsrpId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Collection<InterfaceCollection> getInterfaceCollections() {
        return interfaceCollections;
    }

    public void setInterfaceCollections(Collection<InterfaceCollection> interfaceCollections) {
        this.interfaceCollections = interfaceCollections;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }
}
