/*
 * Holds a segment: a string id and logical id, a description, an enterprise reference, a profile
 * count and a type, each with one getter and setter.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudSegment extends BaseDataEntity {
    private String id;
    private String description;
    private Reference enterprise;
    private String logicalId;
    /**
     * A boxed Integer, unlike the primitive int ids elsewhere, so an unset count reads as null,
     * and unboxing it then throws NullPointerException.
     */
    private Integer profileCount;
    /**
     * The type is free text; nothing here limits its values.
     */
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public Integer getProfileCount() {
        return profileCount;
    }

    public void setProfileCount(Integer profileCount) {
        this.profileCount = profileCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
