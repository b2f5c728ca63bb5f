/*
 * A virtual NIC device. VirtualDevice maps nine "_typeName" values, including the E1000 and Vmxnet
 * families, onto this one class, and no field here records which of them was read.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual ethernet card object as the collector sends it, read from JSON.
 */
public class VirtualEthernetCard extends VirtualDevice {
    /**
     * Declared as the base backing type; the backing's own "_typeName" picks network, distributed
     * port or opaque network backing, so callers test with instanceof.
     */
    private VirtualDeviceBackingInfo backing;
    /**
     * Null when not given, so check it before calling isConnected.
     */
    private VirtualDeviceConnectInfo connectable;
    private Description deviceInfo;
    private String macAddress;

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo backing) {
        this.backing = backing;
    }

    public VirtualDeviceConnectInfo getConnectable() {
        return connectable;
    }

    public void setConnectable(VirtualDeviceConnectInfo connectable) {
        this.connectable = connectable;
    }

    public Description getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Description deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
