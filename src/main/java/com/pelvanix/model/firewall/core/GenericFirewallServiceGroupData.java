package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallServiceGroupData extends BaseGenericFirewallData {
    private String creator;
    private Set<Reference> members = new HashSet<>();
    private String vendor;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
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
        creator = null;
        members = new HashSet<>();
        vendor = null;
    }

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallServiceGroupData.config";

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

    /**
     * The entity type of a service group of a firewall manager of the vendor,
     * e.g. "com.pelvanix.model.firewall.CHECKPOINT.service-group.config";
     * {@link #BASE_ENTITY_TYPE} for a vendor whose kind is not known.
     */
    public static String getEntityType(String vendor) {
        return com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper
                .getConfigEntityType(vendor, "service-group", BASE_ENTITY_TYPE);
    }
}
