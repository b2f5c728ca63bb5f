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
    private boolean accessible;
    private List<String> host = new ArrayList<>();
    private Set<Reference> hosts = new HashSet<>();
    private VmfsDatastoreInfo info;
    private String location;
    private DatastoreSummary summary;
    private String url;
    private String vm;
    private HashSet<Object> vms;

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public List<String> getHost() {
        return host;
    }

    public void setHost(List<String> host) {
        this.host = host;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public VmfsDatastoreInfo getInfo() {
        return info;
    }

    public void setInfo(VmfsDatastoreInfo info) {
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

    public String getVm() {
        return vm;
    }

    public void setVm(String vm) {
        this.vm = vm;
    }

    public HashSet<Object> getVms() {
        return vms;
    }

    public void setVms(HashSet<Object> vms) {
        this.vms = vms;
    }
}
