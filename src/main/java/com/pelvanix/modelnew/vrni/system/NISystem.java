/*
 * Holds a system entity of the config store with two sets of node references, platform and proxy.
 * Each set starts as an empty HashSet, so a new entity reads as having no nodes rather than null.
 */
package com.pelvanix.modelnew.vrni.system;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical vendor object of the config store.
 */
public class NISystem extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NISystem.config";
    private Set<Reference> platformNodes = new HashSet<>();
    private Set<Reference> proxyNodes = new HashSet<>();

    /**
     * Returns the held set itself, not a copy, so adding to it changes this entity.
     */
    public Set<Reference> getPlatformNodes() {
        return platformNodes;
    }

    public void setPlatformNodes(Set<Reference> platformNodes) {
        this.platformNodes = platformNodes;
    }

    public Set<Reference> getProxyNodes() {
        return proxyNodes;
    }

    public void setProxyNodes(Set<Reference> proxyNodes) {
        this.proxyNodes = proxyNodes;
    }
}
