/*
 * A data entity that ties a firewall reference to the set of references it excludes and the kind
 * of exclusion, and declares the type string ENTITY_TYPE. Each field has a plain getter and
 * setter; nothing checks or links them.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical firewall exclusion as the programs store it in the config store.
 */
public class FirewallExclusion extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FirewallExclusion.config";
    /**
     * Starts as an empty set rather than null, so callers can add to it at once; the setter may
     * still replace it with null.
     */
    private Set<Reference> exclusionList = new HashSet<>();
    private FirewallExclusionType exclusionType;
    private Reference firewall;

    public Set<Reference> getExclusionList() {
        return exclusionList;
    }

    public void setExclusionList(Set<Reference> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public FirewallExclusionType getExclusionType() {
        return exclusionType;
    }

    public void setExclusionType(FirewallExclusionType exclusionType) {
        this.exclusionType = exclusionType;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    /**
     * The firewall exclusion type values the programs name.
     */
    public static enum FirewallExclusionType {
        /**
         * Constants are written in mixed case, so their names are "Standard" and "Special", not
         * upper case.
         */
        Standard,
        Special;
    }
}
