/*
 * Carries one policy manager object as the collector delivers it: its id, type and manager id, its
 * data as a single string, a hash key, SDDC and cloud provider types as strings, and a list of
 * key-value pairs for associated entities. BasePolicyCoreEntity reads entityId and managerId from
 * it to build the canonical guid, and reads entityType as the entity type.
 */
package com.pelvanix.model.vmware.policymanager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical policy manager entity as the programs store it in the config store.
 */
public class PolicyManagerEntity extends BaseDataEntity {
    /**
     * A List, not a Set, so repeated pairs and pairs sharing a key are all kept, in the order
     * received.
     */
    private List<KeyValue> associatedEntities = new ArrayList<>();
    private String cloudProviderType;
    /**
     * The data is held as one string; this class does not parse it.
     */
    private String entityData;
    private String entityId;
    private String entityType;
    /**
     * A plain string stored as given; nothing here computes it or checks it against entityData.
     */
    private String hashKey;
    private String managerId;
    private String sddcType;

    public List<KeyValue> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(List<KeyValue> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }

    public String getCloudProviderType() {
        return cloudProviderType;
    }

    public void setCloudProviderType(String cloudProviderType) {
        this.cloudProviderType = cloudProviderType;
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

    /** The collector's entity type, read from and written to the JSON (unlike a canonical entity's). */
    @JsonIgnore(false)
    @JsonProperty("entityType")
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getSddcType() {
        return sddcType;
    }

    public void setSddcType(String sddcType) {
        this.sddcType = sddcType;
    }
}
