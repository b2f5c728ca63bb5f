package com.pelvanix.model.firewall.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallConfigData extends BaseGenericFirewallData {
    private Set<Reference> accessLayer = new HashSet<>();
    private String creator;
    private String type;
    private String vendor;
    private Set<RuleSet> ruleSets = new LinkedHashSet<>();

    public Set<Reference> getAccessLayer() {
        return accessLayer;
    }

    public void setAccessLayer(Set<Reference> accessLayer) {
        this.accessLayer = accessLayer;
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

    public Set<RuleSet> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(Set<RuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallConfigData.config";

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

    /**
     * The entity type of the firewall (rule base) of a firewall manager of the vendor,
     * e.g. "com.pelvanix.model.firewall.CHECKPOINT.firewall.config";
     * {@link #BASE_ENTITY_TYPE} for a vendor whose kind is not known.
     */
    public static String getEntityType(String vendor) {
        return com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper
                .getConfigEntityType(vendor, "firewall", BASE_ENTITY_TYPE);
    }
}
