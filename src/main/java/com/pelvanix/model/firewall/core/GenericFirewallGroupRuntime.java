package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelObjectMapper;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a firewall manager object, stored beside its canonical data.
 */
public class GenericFirewallGroupRuntime extends SecurityGroupRuntime {
    private String type;
    private String vendor;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        setFirewallInfo(null);
        setGoFwRelationshipEntity(null);
        setIndirectFirewallInfo(null);
        setIpRanges(new java.util.LinkedHashSet<>());
        setIps(new java.util.LinkedHashSet<>());
        setRangeAndIpInclusions(null);
        setTranslatedMembers(new java.util.LinkedHashSet<>());
        type = null;
        vendor = null;
    }


    /**
     * One class holds the runtime data of every vendor's group kind: the entity type is that of
     * the kind its model key names (e.g. a Check Point group's).
     */
    @Override
    public String getEntityType() {
        return getModelKey() == null ? super.getEntityType()
                : ModelObjectMapper.getEntityTypeForId(getModelKey().getObjectType());
    }
}
