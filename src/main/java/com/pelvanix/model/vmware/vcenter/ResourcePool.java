/*
 * A resource pool entity with its owner and its children in two forms: vendor references in the
 * resourcePool and vm lists, and Reference sets in childResourcePools and vms. addVm scans the
 * list and skips a reference already present. addChildResourcePool leaves duplicates to the set.
 */
package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The vCenter resource pool object as the collector sends it, read from JSON.
 */
public class ResourcePool extends ManagedEntity {
    /**
     * Starts empty, unlike vms, which stays null until setVms is called.
     */
    private Set<Reference> childResourcePools = new HashSet<>();
    private ManagedObjectReference owner;
    private List<ManagedObjectReference> resourcePool = new ArrayList<>();
    private List<ManagedObjectReference> vm = new ArrayList<>();
    private HashSet<Reference> vms;

    public Set<Reference> getChildResourcePools() {
        return childResourcePools;
    }

    public void setChildResourcePools(Set<Reference> childResourcePools) {
        this.childResourcePools = childResourcePools;
    }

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

    public HashSet<Reference> getVms() {
        return vms;
    }

    public void setVms(HashSet<Reference> vms) {
        this.vms = vms;
    }

    /**
     * Adds to the set the getter returns, so a duplicate is handled by the set's own rules; if
     * setChildResourcePools was given null, this call throws NullPointerException.
     */
    public void addChildResourcePool(Reference value) {
        getChildResourcePools().add(value);
    }

    public void addVm(ManagedObjectReference value) {
        // contains compares with equals, which ManagedObjectReference as shown does not override,
        // so only the very same instance counts as already present; the scan is linear in the list
        // size.
        if (!getVm().contains(value)) {
            getVm().add(value);
        }
    }
}
