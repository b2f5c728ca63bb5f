package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.system.ModelObjectMapper;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.SecurityGroup;
import java.util.LinkedHashMap;
import java.util.Map;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
/*
 * A firewall group is a security group too (the group path and membership programs read it as
 * one), so it carries the association and feature maps of BaseGenericFirewallData itself.
 */
public class GenericFirewallGroupData extends SecurityGroup implements GenericFirewallData {
    private Map<String, Set<Reference>> associations = new LinkedHashMap<>();
    private Map<String, Set<String>> features = new LinkedHashMap<>();

    @Override
    public Map<String, Set<Reference>> getAssociations() {
        return associations;
    }

    @Override
    public void setAssociations(Map<String, Set<Reference>> associations) {
        this.associations = associations;
    }

    @Override
    public Map<String, Set<String>> getFeatures() {
        return features;
    }

    @Override
    public void setFeatures(Map<String, Set<String>> features) {
        this.features = features;
    }


    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallGroupData.config";
    private Set<Reference> associatedSg = new HashSet<>();
    private Set<String> associatedSgIds = new LinkedHashSet<>();
    private String creator;
    private Set<Reference> members = new HashSet<>();
    private String type;
    private String vendor;

    public Set<Reference> getAssociatedSg() {
        return associatedSg;
    }

    public void setAssociatedSg(Set<Reference> associatedSg) {
        this.associatedSg = associatedSg;
    }

    public Set<String> getAssociatedSgIds() {
        return associatedSgIds;
    }

    public void setAssociatedSgIds(Set<String> associatedSgIds) {
        this.associatedSgIds = associatedSgIds;
    }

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
        associatedSg = new HashSet<>();
        associatedSgIds = new LinkedHashSet<>();
        creator = null;
        members = new HashSet<>();
        type = null;
        vendor = null;
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

    /**
     * One class holds the group data of every vendor's kind: the entity type is that of the kind
     * its model key names (e.g. a Check Point gateway's), the base entity type before it has one.
     */
    @Override
    public String getEntityType() {
        return getModelKey() == null ? super.getEntityType()
                : ModelObjectMapper.getEntityTypeForId(getModelKey().getObjectType());
    }
}
