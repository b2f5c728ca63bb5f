/*
 * Holds a profile: a string id and logical id, a description, its enterprise reference, the set of
 * edge references and a separate edge count.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudProfile extends BaseDataEntity {
    private String description;
    /**
     * The count is a String kept apart from the edges set; nothing here keeps the two in step, so
     * it can differ from the set's size and must be parsed to be used as a number.
     */
    private String edgeCount;
    /**
     * Starts empty; the setter keeps the caller's set itself rather than a copy.
     */
    private Set<Reference> edges = new HashSet<>();
    private String id;
    private String logicalId;
    private Reference enterprise;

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

    public Set<Reference> getEdges() {
        return edges;
    }

    public void setEdges(Set<Reference> edges) {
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

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }
}
