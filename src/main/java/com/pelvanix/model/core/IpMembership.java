/*
 * Holds the IP sets and security groups an object belongs to, as references in two
 * insertion-ordered sets.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ip membership, as part of the model.
 */
public class IpMembership {
    /**
     * Both sets start empty, so callers can add without a null check; a setter can replace either
     * with null.
     */
    private Set<Reference> ipSets = new LinkedHashSet<>();
    private Set<Reference> securityGroups = new LinkedHashSet<>();

    public Set<Reference> getIpSets() {
        return ipSets;
    }

    public void setIpSets(Set<Reference> ipSets) {
        this.ipSets = ipSets;
    }

    public Set<Reference> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(Set<Reference> securityGroups) {
        this.securityGroups = securityGroups;
    }
}
