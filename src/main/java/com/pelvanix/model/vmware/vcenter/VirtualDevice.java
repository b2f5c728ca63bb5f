package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual device object as the collector sends it, read from JSON.
 */
public class VirtualDevice {
    private Integer key;
    private Integer unitNumber;

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }
}
