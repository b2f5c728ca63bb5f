/*
 * Describes one host as the root of a tree of objects: config leads to the network setup and the
 * vsan host config flag, and summary leads to hardware totals, product info and runtime state. The
 * datastore, network and vm lists hold references to other objects, next to a set of disk ids and
 * physical nic hints. Fields are only stored and returned; nothing here follows the references or
 * checks the parts against each other.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The vCenter host system object as the collector sends it, read from JSON.
 */
public class HostSystem extends ManagedEntity {
    /**
     * Null unless set, as is summary, so code that walks down from here must check each step.
     */
    private HostConfigInfo config;
    private List<ManagedObjectReference> datastore = new ArrayList<>();
    /**
     * A HashSet, so a repeated id is kept once and iteration order is not fixed.
     */
    private Set<String> diskMoids = new HashSet<>();
    private List<ManagedObjectReference> network = new ArrayList<>();
    private List<PhysicalNicHintInfo> pnicHints = new ArrayList<>();
    private HostListSummary summary;
    private List<ManagedObjectReference> vm = new ArrayList<>();

    public HostConfigInfo getConfig() {
        return config;
    }

    public void setConfig(HostConfigInfo config) {
        this.config = config;
    }

    public List<ManagedObjectReference> getDatastore() {
        return datastore;
    }

    public void setDatastore(List<ManagedObjectReference> datastore) {
        this.datastore = datastore;
    }

    public Set<String> getDiskMoids() {
        return diskMoids;
    }

    public void setDiskMoids(Set<String> diskMoids) {
        this.diskMoids = diskMoids;
    }

    public List<ManagedObjectReference> getNetwork() {
        return network;
    }

    public void setNetwork(List<ManagedObjectReference> network) {
        this.network = network;
    }

    public List<PhysicalNicHintInfo> getPnicHints() {
        return pnicHints;
    }

    public void setPnicHints(List<PhysicalNicHintInfo> pnicHints) {
        this.pnicHints = pnicHints;
    }

    public HostListSummary getSummary() {
        return summary;
    }

    public void setSummary(HostListSummary summary) {
        this.summary = summary;
    }

    public List<ManagedObjectReference> getVm() {
        return vm;
    }

    public void setVm(List<ManagedObjectReference> vm) {
        this.vm = vm;
    }
}
