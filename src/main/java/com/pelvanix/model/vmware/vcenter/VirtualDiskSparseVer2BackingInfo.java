package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual disk sparse ver2 backing info object as the collector sends it, read from JSON.
 */
public class VirtualDiskSparseVer2BackingInfo extends VirtualDeviceFileBackingInfo {
    private String diskMode;

    public String getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }
}
