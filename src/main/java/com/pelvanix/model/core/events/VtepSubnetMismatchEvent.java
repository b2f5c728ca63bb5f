/*
 * Records a VTEP subnet mismatch in a cluster as references to the cluster and the NSX manager,
 * plus a set of SubnetHostGroupCount entries.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SubnetHostGroupCount;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: vtep subnet mismatch event.
 */
public class VtepSubnetMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VtepSubnetMismatchEvent";

    private Reference cluster;
    private Reference nsxManager;
    /**
     * Starts as an empty LinkedHashSet, so the getter returns null only after the setter is given
     * null. Entries keep insertion order, and equal entries are stored once.
     */
    private Set<SubnetHostGroupCount> vtepSubnetHostCounts = new LinkedHashSet<>();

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

    public Set<SubnetHostGroupCount> getVtepSubnetHostCounts() {
        return vtepSubnetHostCounts;
    }

    public void setVtepSubnetHostCounts(Set<SubnetHostGroupCount> vtepSubnetHostCounts) {
        this.vtepSubnetHostCounts = vtepSubnetHostCounts;
    }
}
