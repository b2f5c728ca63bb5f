/*
 * Describes how a virtual disk is backed: thin provisioning, sharing mode, disk mode, delta disk
 * format, a LUN UUID, a file name and a device name. All members are plain getters and setters.
 * The enum and String fields stay null until set, and the boolean defaults to false.
 */
package com.pelvanix.model.core;

/**
 * A virtual disk backing info, as part of the model.
 */
public class VirtualDiskBackingInfo {
    /**
     * A primitive boolean, so an unset value reads as false and cannot be told apart from an
     * explicit false.
     */
    private boolean thinProvisioned;
    /**
     * Enum fields such as this one are null until set, which differs from any constant, including
     * sharingNone.
     */
    private VirtualDiskSharing sharing;
    private String lunUuid;
    private String filename;
    private DiskMode diskMode;
    private String deviceName;
    private DeltaDiskFormat deltaDiskFormat;

    public DeltaDiskFormat getDeltaDiskFormat() {
        return deltaDiskFormat;
    }

    public void setDeltaDiskFormat(DeltaDiskFormat deltaDiskFormat) {
        this.deltaDiskFormat = deltaDiskFormat;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public DiskMode getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(DiskMode diskMode) {
        this.diskMode = diskMode;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLunUuid() {
        return lunUuid;
    }

    public void setLunUuid(String lunUuid) {
        this.lunUuid = lunUuid;
    }

    public VirtualDiskSharing getSharing() {
        return sharing;
    }

    public void setSharing(VirtualDiskSharing sharing) {
        this.sharing = sharing;
    }

    public boolean isThinProvisioned() {
        return thinProvisioned;
    }

    public void setThinProvisioned(boolean thinProvisioned) {
        this.thinProvisioned = thinProvisioned;
    }
}
