/*
 * Holds a virtual disk entity: its backing info, its capacity, a label and a summary, an object id
 * string, and references to the datastore and the virtual machine the disk belongs to. Every
 * member is a plain getter or setter with no checks. The backing info is a nested value object,
 * while the datastore and the VM are Reference links to other entities.
 */
package com.pelvanix.model.core;

/**
 * Entity: virtual disk.
 */
public class VirtualDisk extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualDisk.config";

    /**
     * Stored as an embedded object, so whoever calls the getter and changes the result changes
     * this disk's backing info.
     */
    private VirtualDiskBackingInfo backingInfo;
    /**
     * A Long rather than a long, so null can mean no capacity was set, which differs from a
     * capacity of 0.
     */
    private Long capacityInBytes;
    private String label;
    private String summary;
    /**
     * Points to another entity by Reference rather than holding it.
     */
    private Reference datastore;
    private String diskObjectId;
    /**
     * Links back to the owning VM by Reference.
     */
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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getCapacityInBytes() {
        return capacityInBytes;
    }

    public void setCapacityInBytes(Long capacityInBytes) {
        this.capacityInBytes = capacityInBytes;
    }
}
