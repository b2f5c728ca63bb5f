/*
 * Holds one edge's id and logical id as plain strings; GetEnterpriseConfigurationsResultItem keeps
 * an array of these, and nothing here checks them.
 */
package com.pelvanix.model.velocloud.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical SD-WAN object of the config store.
 */
public class Edges extends BaseDataEntity {
    private String id;
    private String logicalId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }
}
