package com.pelvanix.model.vmware.vcenter;

public class VirtualMachineFileLayoutExDiskUnit {
    private String fileKey;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }
}
