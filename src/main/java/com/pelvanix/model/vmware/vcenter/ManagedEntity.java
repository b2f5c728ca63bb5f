package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical managed entity as the programs store it in the config store.
 */
public abstract class ManagedEntity extends BaseDataEntity {
    private String managerId;
    private ManagedObjectReference mor;
    private ManagedObjectReference parent;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public void setMor(ManagedObjectReference mor) {
        this.mor = mor;
    }

    public ManagedObjectReference getParent() {
        return parent;
    }

    public void setParent(ManagedObjectReference parent) {
        this.parent = parent;
    }
}
