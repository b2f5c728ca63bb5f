/*
 * Holds a vCenter datastore as read from JSON, with its mounts, VMs, info and summary. Most
 * collections start empty, but vms has no initial value and stays null until set. info may arrive
 * as a VMFS or NAS subtype, chosen by its "_typeName"; summary carries its own accessible and url
 * fields next to the ones here.
 */
package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The vCenter datastore object as the collector sends it, read from JSON.
 */
public class Datastore extends ManagedEntity {
    /**
     * A primitive, so a JSON object without this field reads as false.
     */
    private boolean accessible;
    /**
     * host lists the mounts in JSON order, each keyed by a managed object reference, while hosts
     * holds Reference values and starts empty; nothing here fills one from the other.
     */
    private List<DatastoreHostMount> host = new ArrayList<>();
    private Set<Reference> hosts = new HashSet<>();
    private DatastoreInfo info;
    private String location;
    private DatastoreSummary summary;
    private String url;
    private List<ManagedObjectReference> vm = new ArrayList<>();
    private HashSet<Object> vms;

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public List<DatastoreHostMount> getHost() {
        return host;
    }

    public void setHost(List<DatastoreHostMount> host) {
        this.host = host;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public DatastoreInfo getInfo() {
        return info;
    }

    public void setInfo(DatastoreInfo info) {
        this.info = info;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public DatastoreSummary getSummary() {
        return summary;
    }

    public void setSummary(DatastoreSummary summary) {
        this.summary = summary;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<ManagedObjectReference> getVm() {
        return vm;
    }

    public void setVm(List<ManagedObjectReference> vm) {
        this.vm = vm;
    }

    public HashSet<Object> getVms() {
        return vms;
    }

    public void setVms(HashSet<Object> vms) {
        this.vms = vms;
    }
}
