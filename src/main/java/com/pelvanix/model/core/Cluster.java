/*
 * A base data entity for a cluster: references to its datastores, hosts and resource pool, CPU and
 * memory totals, and the feature references it exposes through IFeatures. Each collection starts
 * as an empty insertion-ordered set. Callers fill or replace the sets through the getters and
 * setters, since the class has no add methods.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: cluster.
 */
public class Cluster extends BaseDataEntity implements IFeatures {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Cluster.config";

    private Set<Reference> datastores = new LinkedHashSet<>();
    private Set<Reference> features = new LinkedHashSet<>();
    private Set<Reference> hosts = new LinkedHashSet<>();
    private Reference resourcePool;
    /**
     * Primitive counts read 0 when unset; totalCpu and totalMemory carry whatever units the setter
     * was given, and nothing here converts them.
     */
    private int numCpuCores;
    private int totalCpu;
    /**
     * Kept as a long rather than an int, so totals above about 2.1 billion fit.
     */
    private long totalMemory;

    public Set<Reference> getDatastores() {
        return datastores;
    }

    public void setDatastores(Set<Reference> datastores) {
        this.datastores = datastores;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public Reference getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(Reference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public int getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(int numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public int getTotalCpu() {
        return totalCpu;
    }

    public void setTotalCpu(int totalCpu) {
        this.totalCpu = totalCpu;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    /** @return the NSX fabric features installed on the cluster */
    @Override
    public Set<Reference> getFeatures() {
        return features;
    }

    /**
     * Stores the passed set itself rather than a copy, so later changes to that set show through
     * getFeatures.
     */
    @Override
    public void setFeatures(Set<Reference> features) {
        this.features = features;
    }
}
