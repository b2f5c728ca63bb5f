/*
 * Models one node of a VM's snapshot tree: its snapshot reference, description, createTime and its
 * child nodes. The children are of this same class, so the tree can nest to any depth.
 */
package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical virtual machine snapshot tree as the programs store it in the config store.
 */
public class VirtualMachineSnapshotTree extends BaseDataEntity {
    /**
     * Empty for a leaf node, which is where a recursive walk stops. After
     * setChildSnapshotList(null), such a walk throws NullPointerException.
     */
    private List<VirtualMachineSnapshotTree> childSnapshotList = new ArrayList<>();
    /**
     * A nullable Long that stays null when the payload gives no time.
     */
    private Long createTime;
    private String description;
    private ManagedObjectReference snapshot;

    public List<VirtualMachineSnapshotTree> getChildSnapshotList() {
        return childSnapshotList;
    }

    public void setChildSnapshotList(List<VirtualMachineSnapshotTree> childSnapshotList) {
        this.childSnapshotList = childSnapshotList;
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

    public ManagedObjectReference getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(ManagedObjectReference snapshot) {
        this.snapshot = snapshot;
    }
}
