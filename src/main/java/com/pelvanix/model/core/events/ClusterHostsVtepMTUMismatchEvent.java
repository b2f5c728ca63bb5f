/*
 * Problem event holding a feature name, references to a cluster and a manager, and an ordered set
 * of GroupByValue entries. As a BaseProblem it also carries the property bag.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: cluster hosts vtep MTU mismatch event.
 */
public class ClusterHostsVtepMTUMismatchEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ClusterHostsVtepMTUMismatchEvent";

    private Reference cluster;
    private String featureName;
    /**
     * Starts empty and keeps insertion order; duplicates are judged by GroupByValue's own equals
     * and hashCode.
     */
    private Set<GroupByValue> mtuHostsVtepsGroup = new LinkedHashSet<>();
    private Reference nsxManager;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public Set<GroupByValue> getMtuHostsVtepsGroup() {
        return mtuHostsVtepsGroup;
    }

    /**
     * Replaces the set with the caller's own object, not a copy as setAnchorEntities in BaseEvent
     * makes.
     */
    public void setMtuHostsVtepsGroup(Set<GroupByValue> mtuHostsVtepsGroup) {
        this.mtuHostsVtepsGroup = mtuHostsVtepsGroup;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }
}
