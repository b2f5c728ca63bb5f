package com.pelvanix.model.vmware.vcenter;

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
