/*
 * Stores a feature's id and version as strings on an entity, with plain accessors and no checks.
 */
package com.pelvanix.model.core;

/**
 * Entity: feature info.
 */
public class FeatureInfo extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FeatureInfo.config";
    private String id;

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
