package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual machine file layout ex disk unit object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutExDiskUnit {
    private String fileKey;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }
}
