package com.pelvanix.model.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A compute cluster of a vCenter: its hosts, datastores and capacity.
 */
public class Cluster extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Cluster.config";

    private Set<Reference> datastores = new HashSet<>();

    private Set<Reference> hosts = new HashSet<>();

    private String numCpuCores;

    private Reference resourcePool;

    private String totalCpu;

    private String totalMemory;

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

    public String getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(String numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public Reference getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(Reference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public String getTotalCpu() {
        return totalCpu;
    }

    public void setTotalCpu(String totalCpu) {
        this.totalCpu = totalCpu;
    }

    public String getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }
}
