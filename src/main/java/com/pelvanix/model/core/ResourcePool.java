package com.pelvanix.model.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A vCenter resource pool: its owner (cluster or host), child pools and VMs.
 */
public class ResourcePool extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ResourcePool.config";

    private Set<Reference> childResourcePools = new HashSet<>();

    private Reference owner;

    private Set<Reference> vms = new HashSet<>();

    public Set<Reference> getChildResourcePools() {
        return childResourcePools;
    }

    public void setChildResourcePools(Set<Reference> childResourcePools) {
        this.childResourcePools = childResourcePools;
    }

    public Reference getOwner() {
        return owner;
    }

    public void setOwner(Reference owner) {
        this.owner = owner;
    }

    public Set<Reference> getVms() {
        return vms;
    }

    public void setVms(Set<Reference> vms) {
        this.vms = vms;
    }

    public void addChildResourcePool(Reference value) {
        childResourcePools.add(value);
    }

    public void addVm(Reference value) {
        vms.add(value);
    }
}
