/*
 * Holds one virtual machine snapshot: its description, its creation times, its size, whether it is
 * the current snapshot, the files it uses, and References to its child snapshots and its VM. The
 * child references let snapshots form a tree below a VM's root snapshots. Most members are plain
 * getters and setters. The set of files has no setter and grows only through addFiles.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: virtual machine snapshot.
 */
public class VirtualMachineSnapshot extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualMachineSnapshot.config";
    private String description;
    /**
     * A nullable Long, unlike oldCreateTime, which is a primitive and reads 0 when unset. The two
     * times are stored independently.
     */
    private Long createTime;

    /**
     * References to the snapshots taken from this one. They are replaced wholesale by the setter,
     * and null is stored as given.
     */
    private Set<Reference> childSnapshots = new LinkedHashSet<>();
    private boolean current;
    private long oldCreateTime;
    /**
     * Never reassigned, so this is the same LinkedHashSet for the snapshot's whole life and is
     * never null.
     */
    private Set<String> files = new LinkedHashSet<>();
    private Long sizeInBytes;
    private Reference virtualMachine;

    public Set<Reference> getChildSnapshots() {
        return childSnapshots;
    }

    public void setChildSnapshots(Set<Reference> childSnapshots) {
        this.childSnapshots = childSnapshots;
    }

    public boolean getCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public long getOldCreateTime() {
        return oldCreateTime;
    }

    public void setOldCreateTime(long oldCreateTime) {
        this.oldCreateTime = oldCreateTime;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public Reference getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(Reference virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<String> getFiles() {
        return files;
    }

    public void addFiles(String file) {
        // Adds one file per call, despite the plural name. A file name that is already present is
        // ignored by the set, and the result of add is discarded.
        files.add(file);
    }
}
