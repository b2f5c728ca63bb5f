package com.pelvanix.model.core;

/**
 * Entity: virtual disk.
 */
public class VirtualDisk extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualDisk.config";

    private VirtualDiskBackingInfo backingInfo;
    private Reference datastore;
    private String diskObjectId;
    private Reference virtualMachine;

    public VirtualDiskBackingInfo getBackingInfo() {
        return backingInfo;
    }

    public void setBackingInfo(VirtualDiskBackingInfo backingInfo) {
        this.backingInfo = backingInfo;
    }

    public Reference getDatastore() {
        return datastore;
    }

    public void setDatastore(Reference datastore) {
        this.datastore = datastore;
    }

    public String getDiskObjectId() {
        return diskObjectId;
    }

    public void setDiskObjectId(String diskObjectId) {
        this.diskObjectId = diskObjectId;
    }

    public Reference getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(Reference virtualMachine) {
        this.virtualMachine = virtualMachine;
    }
}
