/*
 * A flat version 2 file backing for a disk. It adds delta format, disk mode, sharing and thin
 * provisioning to the datastore and file name inherited from VirtualDeviceFileBackingInfo.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual disk flat ver2 backing info object as the collector sends it, read from JSON.
 */
public class VirtualDiskFlatVer2BackingInfo extends VirtualDeviceFileBackingInfo {
    /**
     * Null when not given; the string is kept as received, with no checking.
     */
    private String deltaDiskFormat;
    private String diskMode;
    private String sharing;
    /**
     * Primitive, so a value that was never set reads as false, the same as a disk stated not to be
     * thin.
     */
    private boolean thinProvisioned;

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

    public String getSharing() {
        return sharing;
    }

    public void setSharing(String sharing) {
        this.sharing = sharing;
    }

    public boolean isThinProvisioned() {
        return thinProvisioned;
    }

    public void setThinProvisioned(boolean thinProvisioned) {
        this.thinProvisioned = thinProvisioned;
    }
}
