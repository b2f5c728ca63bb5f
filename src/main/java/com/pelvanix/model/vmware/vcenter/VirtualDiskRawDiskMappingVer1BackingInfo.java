package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual disk raw disk mapping ver1 backing info object as the collector sends it, read from JSON.
 */
public class VirtualDiskRawDiskMappingVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    private String deviceName;
    private String lunUuid;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getLunUuid() {
        return lunUuid;
    }

    public void setLunUuid(String lunUuid) {
        this.lunUuid = lunUuid;
    }
}
