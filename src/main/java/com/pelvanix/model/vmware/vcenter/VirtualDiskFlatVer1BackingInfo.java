package com.pelvanix.model.vmware.vcenter;

public class VirtualDiskFlatVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    private String diskMode;

    public String getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }
}
