package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual machine file layout ex snapshot layout object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutExSnapshotLayout {
    private String disk;
    private ManagedObjectReference key;

    public String getDisk() {
        return disk;
    }

    public void setDisk(String disk) {
        this.disk = disk;
    }

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference key) {
        this.key = key;
    }
}
