package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallSectionData extends BaseGenericFirewallData {
    private Set<GenericRuleAppliedToData> appliedTo = new HashSet<>();
    private String creator;
    private String type;
    private String vendor;

    public Set<GenericRuleAppliedToData> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<GenericRuleAppliedToData> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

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

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallSectionData.config";

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

    /**
     * The entity type of a section (rule group) of a firewall manager's policy of the vendor,
     * e.g. "com.pelvanix.model.firewall.CHECKPOINT.section.config";
     * {@link #BASE_ENTITY_TYPE} for a vendor whose kind is not known.
     */
    public static String getEntityType(String vendor) {
        return com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper
                .getConfigEntityType(vendor, "section", BASE_ENTITY_TYPE);
    }
}
