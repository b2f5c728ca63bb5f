/*
 * Holds what is known about a remote MAC address: the address as text, the source currently active
 * for it, and an optional VLAN id.
 */
package com.pelvanix.model.core;

/**
 * A remote mac meta data, as part of the model.
 */
public class RemoteMacMetaData {
    private String activeSource;
    private String macAddress;
    /**
     * An Integer rather than an int, so null can mean no VLAN is known, unlike 0.
     */
    private Integer vlanId;

    public String getActiveSource() {
        return activeSource;
    }

    public void setActiveSource(String activeSource) {
        this.activeSource = activeSource;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }
}
