package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class ResourcePool extends ManagedEntity {
    private ManagedObjectReference owner;
    private List<ManagedObjectReference> resourcePool = new ArrayList<>();
    private List<ManagedObjectReference> vm = new ArrayList<>();

    public ManagedObjectReference getOwner() {
        return owner;
    }

    public void setOwner(ManagedObjectReference owner) {
        this.owner = owner;
    }

    public List<ManagedObjectReference> getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(List<ManagedObjectReference> resourcePool) {
        this.resourcePool = resourcePool;
    }

    public List<ManagedObjectReference> getVm() {
        return vm;
    }

    public void setVm(List<ManagedObjectReference> vm) {
        this.vm = vm;
    }
}
