package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter virtual machine file layout ex snapshot layout object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutExSnapshotLayout {
    private List<VirtualMachineFileLayoutExDiskLayout> disk = new ArrayList<>();
    private ManagedObjectReference key;

    public List<VirtualMachineFileLayoutExDiskLayout> getDisk() {
        return disk;
    }

    public void setDisk(List<VirtualMachineFileLayoutExDiskLayout> disk) {
        this.disk = disk;
    }

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference key) {
        this.key = key;
    }
}
