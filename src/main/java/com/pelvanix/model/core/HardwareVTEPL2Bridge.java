/*
 * Extends L2Bridge with the hardware side of a bridge: the VTEP and switch device it belongs to, a
 * switch port, a VLAN id and a VNI, each set on its own.
 */
package com.pelvanix.model.core;

/**
 * Entity: hardware VTEPL2 bridge.
 */
public class HardwareVTEPL2Bridge extends L2Bridge {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HardwareVTEPL2Bridge.config";
    /**
     * Stored on the bridge itself; nothing here reads it from the referenced VTEP.
     */
    private String vendor;

    private Reference hardwareVTEP;
    private Reference switchDeviceRef;
    private Reference switchPort;
    /**
     * Kept as a string while the VNI is a long; no conversion or range check links the two.
     */
    private String vlanId;
    /**
     * A primitive long, so an unset VNI reads as 0.
     */
    private long vni;

    public Reference getHardwareVTEP() {
        return hardwareVTEP;
    }

    public void setHardwareVTEP(Reference hardwareVTEP) {
        this.hardwareVTEP = hardwareVTEP;
    }

    public Reference getSwitchDeviceRef() {
        return switchDeviceRef;
    }

    public void setSwitchDeviceRef(Reference switchDeviceRef) {
        this.switchDeviceRef = switchDeviceRef;
    }

    public Reference getSwitchPort() {
        return switchPort;
    }

    public void setSwitchPort(Reference switchPort) {
        this.switchPort = switchPort;
    }

    public String getVlanId() {
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    public long getVni() {
        return vni;
    }

    public void setVni(long vni) {
        this.vni = vni;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
