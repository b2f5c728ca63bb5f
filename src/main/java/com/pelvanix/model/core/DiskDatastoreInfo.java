package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A disk datastore info, as part of the model.
 */
public class DiskDatastoreInfo {
    private int blockSizeInBytes;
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
}
