package com.pelvanix.model.vmware.vcenter;

public class VirtualMachineFileLayoutExSnapshotLayout {
    private String disk;
    private String key;

    public String getDisk() {
        return disk;
    }

    public void setDisk(String disk) {
        this.disk = disk;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
