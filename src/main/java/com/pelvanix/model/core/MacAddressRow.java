/*
 * Holds one row of a MAC address table: a MAC string, the switch port it maps to, and a VLAN id.
 */
package com.pelvanix.model.core;

/**
 * A mac address row, as part of the model.
 */
public class MacAddressRow {
    private String mac;
    private Reference switchPort;
    /**
     * Boxed so a row can lack a VLAN; unboxing a null id into an int throws NullPointerException.
     */
    private Integer vlanId;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Reference getSwitchPort() {
        return switchPort;
    }

    public void setSwitchPort(Reference switchPort) {
        this.switchPort = switchPort;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }
}
