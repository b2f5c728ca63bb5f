package com.pelvanix.model.vmware.vcenter;

/**
 * A vCenter managed object as the collector sends it (read from JSON): its reference, its parent's,
 * its name and the vCenter it comes from.
 */
public abstract class ManagedEntity {
    private String managerId;
    private String name;
    private ManagedObjectReference mor;
    private ManagedObjectReference parent;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
