package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual disk flat ver1 backing info object as the collector sends it, read from JSON.
 */
public class VirtualDiskFlatVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    private String diskMode;

    public String getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }
}
