package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudBusinessPolicy {
    private Reference edge;
    private Reference manager;
    private String profile;
    private List<GenericTag> tags = new ArrayList<>();

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public List<GenericTag> getTags() {
        return tags;
    }

    public void setTags(List<GenericTag> tags) {
        this.tags = tags;
    }
}
