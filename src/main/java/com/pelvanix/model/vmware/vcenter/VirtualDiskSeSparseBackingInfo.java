package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual disk se sparse backing info object as the collector sends it, read from JSON.
 */
public class VirtualDiskSeSparseBackingInfo extends VirtualDeviceFileBackingInfo {
    private String deltaDiskFormat;
    private String diskMode;

    public String getDeltaDiskFormat() {
        return deltaDiskFormat;
    }

    public void setDeltaDiskFormat(String deltaDiskFormat) {
        this.deltaDiskFormat = deltaDiskFormat;
    }

    public String getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }
}
