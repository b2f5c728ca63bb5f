/*
 * Holds a firewall manager's dynamic group in the config store. The association and feature maps
 * and the entity type come from BaseGenericFirewallData. deviceMappings holds
 * GenericFirewallDynamicGroupMapping entries, each pairing scopes with members. The class only
 * stores and returns values.
 */
package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallDynamicGroupData extends BaseGenericFirewallData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallDynamicGroupData.config";
    private String creator;
    /**
     * A HashSet, so mapping order is not kept. Whether two mappings count as duplicates rests on
     * equals and hashCode, which GenericFirewallDynamicGroupMapping does not override itself.
     */
    private Set<GenericFirewallDynamicGroupMapping> deviceMappings = new HashSet<>();
    private String type;
    private String vendor;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Set<GenericFirewallDynamicGroupMapping> getDeviceMappings() {
        return deviceMappings;
    }

    public void setDeviceMappings(Set<GenericFirewallDynamicGroupMapping> deviceMappings) {
        this.deviceMappings = deviceMappings;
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

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;
}
