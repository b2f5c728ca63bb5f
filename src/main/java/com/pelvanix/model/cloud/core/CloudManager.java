package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudManager.config";
    private Set<Reference> inventorySet = new HashSet<>();
    private String secondaryId;

    public Set<Reference> getInventorySet() {
        return inventorySet;
    }

    public void setInventorySet(Set<Reference> inventorySet) {
        this.inventorySet = inventorySet;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }
}
