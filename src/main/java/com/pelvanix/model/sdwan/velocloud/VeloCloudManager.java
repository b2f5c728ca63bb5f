/*
 * Adds to BaseManager a set of enterprise references and a domain name, each with one getter and
 * setter.
 */
package com.pelvanix.model.sdwan.velocloud;

import java.util.LinkedHashSet;
import java.util.Set;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudManager extends BaseManager {
    /**
     * A LinkedHashSet, so enterprises iterate in the order they were added, and a new manager
     * returns an empty set rather than null.
     */
    private Set<Reference> enterprises = new LinkedHashSet<>();
    private String fqdn;

    public Set<Reference> getEnterprises() {
        return enterprises;
    }

    public void setEnterprises(Set<Reference> enterprises) {
        this.enterprises = enterprises;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

}
