/*
 * Holds a vCenter cluster as read from JSON: its datastores, hosts, witness hosts and resource
 * pool as managed object references, and its capacity figures in summary. The three reference
 * lists start empty and keep the JSON order and any repeats; resourcePool and summary stay null
 * when the JSON lacks them.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter cluster compute resource object as the collector sends it, read from JSON.
 */
public class ClusterComputeResource extends ManagedEntity {
    private List<ManagedObjectReference> datastore = new ArrayList<>();
    private List<ManagedObjectReference> host = new ArrayList<>();
    private ManagedObjectReference resourcePool;
    /**
     * Null when absent from the JSON, so callers check it before reading the core, CPU or memory
     * totals.
     */
    private ComputeResourceSummary summary;
    private List<ManagedObjectReference> witnessHost = new ArrayList<>();

    public List<ManagedObjectReference> getDatastore() {
        return datastore;
    }

    public void setDatastore(List<ManagedObjectReference> datastore) {
        this.datastore = datastore;
    }

    public List<ManagedObjectReference> getHost() {
        return host;
    }

    public void setHost(List<ManagedObjectReference> host) {
        this.host = host;
    }

    public ManagedObjectReference getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(ManagedObjectReference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public ComputeResourceSummary getSummary() {
        return summary;
    }

    public void setSummary(ComputeResourceSummary summary) {
        this.summary = summary;
    }

    public List<ManagedObjectReference> getWitnessHost() {
        return witnessHost;
    }

    public void setWitnessHost(List<ManagedObjectReference> witnessHost) {
        this.witnessHost = witnessHost;
    }
}
