package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: cluster.
 */
public class Cluster extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Cluster.config";

    private Set<Reference> datastores = new LinkedHashSet<>();
    private Set<Reference> hosts = new LinkedHashSet<>();
    private Reference resourcePool;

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
}
