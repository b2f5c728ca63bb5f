/*
 * Holds one hcx vendor object in generic form: its id, type and manager, its data as a single
 * string, and an ordered list of key-value pairs for the entities it is associated with.
 */
package com.pelvanix.model.vmware.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical hcx base entity as the programs store it in the config store.
 */
public class HcxBaseEntity extends BaseDataEntity {
    /**
     * A List, so pairs keep insertion order and the same key may appear more than once; it starts
     * empty.
     */
    private List<KeyValue> associatedEntities = new ArrayList<>();
    /**
     * The data stays an unparsed string; reading it is left to the caller.
     */
    private String entityData;
    private String entityId;
    private String entityType;
    private String managerId;

    public List<KeyValue> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(List<KeyValue> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
