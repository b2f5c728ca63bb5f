package com.pelvanix.model.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A datastore of a vCenter: the hosts that mount it and the VMs on it.
 */
public class Datastore extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Datastore.config";

    private boolean accessible;

    private Set<Reference> hosts = new HashSet<>();

    private String url;

    private Set<Reference> vms = new HashSet<>();

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Set<Reference> getVms() {
        return vms;
    }

    public void setVms(Set<Reference> vms) {
        this.vms = vms;
    }
}
