package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host scsi disk partition object as the collector sends it, read from JSON.
 */
public class HostScsiDiskPartition {
    private String diskName;
    private int partition;

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public int getPartition() {
        return partition;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }
}
