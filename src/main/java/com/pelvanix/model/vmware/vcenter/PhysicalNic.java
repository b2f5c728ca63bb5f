/*
 * Holds one physical NIC's device, key, MAC and link info as plain properties with no logic.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter physical nic object as the collector sends it, read from JSON.
 */
public class PhysicalNic {
    private String device;
    private String key;
    /**
     * Holds a PhysicalNicLinkInfo object, not a number. The speed sits inside as the boxed
     * speedMb, and both this field and that value may be null.
     */
    private PhysicalNicLinkInfo linkSpeed;
    private String mac;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PhysicalNicLinkInfo getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(PhysicalNicLinkInfo linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
