package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class ArpTableEntry {
    private String hardwareAddress;
    private String networkAddress;

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }
}
