/*
 * Holds one NSX-T entity record as a plain bean whose entity body is kept as a String, so turning
 * that body into an object is left to the caller. Only the SDM version property carries Jackson
 * annotations. The other properties take their names from their getters and setters.
 */
package com.pelvanix.model.vmware.nsxt;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX-T nsxt entity object as the collector sends it, read from JSON.
 */
public class NSXTEntity {
    /**
     * Starts as an empty list, and the getter returns it live. setAssociatedEntities replaces it,
     * null included.
     */
    private List<KeyValue> associatedEntities = new ArrayList<>();
    private String entityData;
    private String entityId;
    private String entityType;
    private String hashKey;
    private String managerId;
    private String sDMVersion;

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

    /**
     * The version of the SDM format the collector wrote, e.g. "v2" (property "sDMVersion", as
     * the field is named, like the other properties).
     */
    @JsonProperty("sDMVersion")
    @JsonAlias({"sdmVersion", "SDMVersion"})
    public String getSDMVersion() {
        return sDMVersion;
    }

    @JsonProperty("sDMVersion")
    @JsonAlias({"sdmVersion", "SDMVersion"})
    public void setSDMVersion(String sDMVersion) {
        this.sDMVersion = sDMVersion;
    }
}
