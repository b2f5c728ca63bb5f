package com.pelvanix.model.pan.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANFirewallConfigData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANFirewallConfigData.config";
    private Reference deviceGroup;
    private Set<Reference> ipCollections = new HashSet<>();
    private Set<RuleSet> ruleSets = new LinkedHashSet<>();

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public Set<Reference> getIpCollections() {
        return ipCollections;
    }

    public void setIpCollections(Set<Reference> ipCollections) {
        this.ipCollections = ipCollections;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        deviceGroup = null;
        ipCollections = new HashSet<>();
        ruleSets = new LinkedHashSet<>();
    }

    public Set<RuleSet> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(Set<RuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }
}
