/*
 * A resource pool entity. It holds references to child pools, which can form a pool tree, an owner
 * reference, and references to its VMs. Both sets start empty and keep insertion order. The add
 * methods add to whichever set is current, and nothing here checks that the pool does not list
 * itself as its own child.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: resource pool.
 */
public class ResourcePool extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ResourcePool.config";

    private Set<Reference> childResourcePools = new LinkedHashSet<>();
    /**
     * A single reference that stays null until set. The owner is not checked against the child
     * pools.
     */
    private Reference owner;
    private Set<Reference> vms = new LinkedHashSet<>();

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

    /**
     * Reference equality compares only model key and property group, so adding the same child
     * reference twice keeps one entry.
     */
    public void addChildResourcePool(Reference value) {
        getChildResourcePools().add(value);
    }

    public void addVm(Reference value) {
        getVms().add(value);
    }
}
