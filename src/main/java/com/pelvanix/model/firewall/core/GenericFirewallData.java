package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The common part of the objects a firewall manager (Check Point, Fortinet, ...) reports: the
 * vendor's feature flags by key, and the objects each association key ties it to (its domain
 * manager, ADOM, virtual system, ...).
 */
public class GenericFirewallData extends BaseDataEntity {
    private Map<String, Set<Reference>> associations = new LinkedHashMap<>();
    private Map<String, Set<String>> features = new LinkedHashMap<>();

    public Map<String, Set<Reference>> getAssociations() {
        return associations;
    }

    public void setAssociations(Map<String, Set<Reference>> associations) {
        this.associations = associations;
    }

    public Map<String, Set<String>> getFeatures() {
        return features;
    }

    public void setFeatures(Map<String, Set<String>> features) {
        this.features = features;
    }
}
