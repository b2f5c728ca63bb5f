package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.HostScsiDiskPartition;
/**
 * A disk extent info, as part of the model.
 */
public class DiskExtentInfo {
    private HostScsiDiskPartition partitionNum;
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

    public HostScsiDiskPartition getPartitionNum() {
        return partitionNum;
    }

    public void setPartitionNum(HostScsiDiskPartition partitionNum) {
        this.partitionNum = partitionNum;
    }
}
