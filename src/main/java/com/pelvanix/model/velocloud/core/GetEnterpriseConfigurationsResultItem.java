/*
 * Holds one enterprise configuration as strings plus the array of Edges it lists, through plain
 * accessors with no checks.
 */
package com.pelvanix.model.velocloud.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical SD-WAN object of the config store.
 */
public class GetEnterpriseConfigurationsResultItem extends BaseDataEntity {
    private String description;
    /**
     * A string that is never derived from the edges array, so it can disagree with that array's
     * length.
     */
    private String edgeCount;
    /**
     * Null until set; the setter and getter pass the same array, so changes to it show through.
     */
    private Edges[] edges;
    private String id;
    private String logicalId;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEdgeCount() {
        return edgeCount;
    }

    public void setEdgeCount(String edgeCount) {
        this.edgeCount = edgeCount;
    }

    public Edges[] getEdges() {
        return edges;
    }

    public void setEdges(Edges[] edges) {
        this.edges = edges;
    }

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
