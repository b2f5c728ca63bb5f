/*
 * Records a VTEP count mismatch within a cluster as a set of GroupCount entries, alongside
 * references to the cluster and the NSX manager.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.GroupCount;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: vtep count mismatch event.
 */
public class VtepCountMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VtepCountMismatchEvent";

    private Reference cluster;
    private Reference nsxManager;
    /**
     * Begins empty and keeps GroupCount entries in insertion order, dropping any entry equal to
     * one already present. The setter replaces the set with the caller's own set.
     */
    private Set<GroupCount> vtepCountHostCounts = new LinkedHashSet<>();

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Set<GroupCount> getVtepCountHostCounts() {
        return vtepCountHostCounts;
    }

    public void setVtepCountHostCounts(Set<GroupCount> vtepCountHostCounts) {
        this.vtepCountHostCounts = vtepCountHostCounts;
    }
}
