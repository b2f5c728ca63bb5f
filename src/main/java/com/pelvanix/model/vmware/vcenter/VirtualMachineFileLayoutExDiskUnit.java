package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter virtual machine file layout ex disk unit object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutExDiskUnit {
    private List<Integer> fileKey = new ArrayList<>();

    public List<Integer> getFileKey() {
        return fileKey;
    }

    public void setFileKey(List<Integer> fileKey) {
        this.fileKey = fileKey;
    }
}
