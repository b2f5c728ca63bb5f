/*
 * Names one disk extent: the disk name, the partition number on that disk and a reference to the
 * SCSI disk object.
 */
package com.pelvanix.model.core;

/**
 * A disk extent info, as part of the model.
 */
public class DiskExtentInfo {
    /**
     * Primitive, so an unset partition number reads 0 and looks the same as partition 0.
     */
    private int partitionNum;
    private String diskName;
    private Reference scsiDisk;

    public Reference getScsiDisk() {
        return scsiDisk;
    }

    public void setScsiDisk(Reference scsiDisk) {
        this.scsiDisk = scsiDisk;
    }

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public int getPartitionNum() {
        return partitionNum;
    }

    public void setPartitionNum(int partitionNum) {
        this.partitionNum = partitionNum;
    }
}
