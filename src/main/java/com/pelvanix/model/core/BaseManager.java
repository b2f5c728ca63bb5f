/*
 * A base data entity that also records the references of a manager's inventory and the manager's
 * own id string.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: base manager.
 */
public class BaseManager extends BaseDataEntity implements IManager {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BaseManager.config";

    /**
     * The set keeps insertion order and holds no duplicates, so inventory stays in the order it
     * was added and a repeated reference is stored once.
     */
    private Set<Reference> inventorySet = new LinkedHashSet<>();
    private String managerId;

    public Set<Reference> getInventorySet() {
        return inventorySet;
    }

    public void setInventorySet(Set<Reference> inventorySet) {
        this.inventorySet = inventorySet;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    /** Adds an inventory of the manager; returns whether it was not there yet. */
    public boolean addInventory(Reference value) {
        // Returns false for a reference already in the set, judged by its equals; after
        // setInventorySet, the set passed in is the one added to.
        return getInventorySet().add(value);
    }
}
