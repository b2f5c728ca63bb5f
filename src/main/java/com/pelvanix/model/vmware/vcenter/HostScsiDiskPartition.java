package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host scsi disk partition object as the collector sends it, read from JSON.
 */
public class HostScsiDiskPartition {
    private String diskName;
    private HostScsiDiskPartition partition;

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public HostScsiDiskPartition getPartition() {
        return partition;
    }

    public void setPartition(HostScsiDiskPartition partition) {
        this.partition = partition;
    }
}
