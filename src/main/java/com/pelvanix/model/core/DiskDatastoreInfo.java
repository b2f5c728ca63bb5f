/*
 * Describes the disk backing of a datastore: its uuid, SSD and local flags, block size, version
 * text, and the list of disk extents, which grows through addDiskParitition.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A disk datastore info, as part of the model.
 */
public class DiskDatastoreInfo {
    private String uuid;
    /**
     * Boxed Booleans, so null means the value was not reported, which is distinct from false.
     */
    private Boolean ssd;
    private Boolean local;
    /**
     * Primitive int, so an unset block size reads 0.
     */
    private int blockSizeInBytes;
    /**
     * An ArrayList that keeps extents in insertion order and keeps duplicates.
     */
    private List<DiskExtentInfo> diskParititions = new ArrayList<>();
    private String versionInfo;

    public int getBlockSizeInBytes() {
        return blockSizeInBytes;
    }

    public void setBlockSizeInBytes(int blockSizeInBytes) {
        this.blockSizeInBytes = blockSizeInBytes;
    }

    public List<DiskExtentInfo> getDiskParititions() {
        return diskParititions;
    }

    public void setDiskParititions(List<DiskExtentInfo> diskParititions) {
        this.diskParititions = diskParititions;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    public void addDiskParitition(DiskExtentInfo value) {
        getDiskParititions().add(value);
    }

    public Boolean getLocal() {
        return local;
    }

    public void setLocal(Boolean local) {
        this.local = local;
    }

    public Boolean getSsd() {
        return ssd;
    }

    public void setSsd(Boolean ssd) {
        this.ssd = ssd;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
