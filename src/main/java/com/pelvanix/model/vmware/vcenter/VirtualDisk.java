/*
 * A disk device that adds backing, capacity, controller key and device info to the key and unit
 * number from VirtualDevice. JSON whose "_typeName" is VirtualDisk is read into this class.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual disk object as the collector sends it, read from JSON.
 */
public class VirtualDisk extends VirtualDevice {
    /**
     * Declared as the base backing type; the backing's own "_typeName" picks the subclass, such as
     * a flat or sparse file backing, so callers check with instanceof before reading file fields.
     */
    private VirtualDeviceBackingInfo backing;
    /**
     * A long count of KB, so 1 GiB is 1048576 here; a value that was never set reads as 0.
     */
    private long capacityInKB;
    private Integer controllerKey;
    private Description deviceInfo;

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo backing) {
        this.backing = backing;
    }

    public long getCapacityInKB() {
        return capacityInKB;
    }

    public void setCapacityInKB(long capacityInKB) {
        this.capacityInKB = capacityInKB;
    }

    public Integer getControllerKey() {
        return controllerKey;
    }

    public void setControllerKey(Integer controllerKey) {
        this.controllerKey = controllerKey;
    }

    public Description getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Description deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
