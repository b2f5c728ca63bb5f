package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a Palo Alto Networks (Panorama) object, stored beside its canonical data.
 */
public class PANAddressGroupRuntime extends SecurityGroupRuntime {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        description = null;
        setFirewallInfo(null);
        setGoFwRelationshipEntity(null);
        setIndirectFirewallInfo(null);
        setIpRanges(new java.util.LinkedHashSet<>());
        setIps(new java.util.LinkedHashSet<>());
        setTranslatedMembers(new java.util.LinkedHashSet<>());
    }

}
