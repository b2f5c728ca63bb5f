package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudSite {
    private Set<Reference> edges = new HashSet<>();
    private String id;
    private String name;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
