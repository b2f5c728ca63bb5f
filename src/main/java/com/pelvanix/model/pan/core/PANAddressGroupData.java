/*
 * Canonical address group built on SecurityGroup, adding a device group, an associated group
 * reference, a filter string, a shared flag and a member set. Members can be set wholesale through
 * setMembers or added one at a time through addMember.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.SecurityGroup;
import java.util.LinkedHashSet;
import java.util.Set;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANAddressGroupData extends SecurityGroup {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANAddressGroupData.config";
    private Reference associatedSg;
    private String description;
    private Reference deviceGroup;
    private String filter;
    /**
     * A LinkedHashSet keeps members in first-insertion order and drops a repeat, as judged by
     * Reference's equals and hashCode.
     */
    private Set<Reference> members = new LinkedHashSet<>();
    private boolean shared;

    public Reference getAssociatedSg() {
        return associatedSg;
    }

    public void setAssociatedSg(Reference associatedSg) {
        this.associatedSg = associatedSg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void addMember(Reference value) {
        // Recreates the set when it is null, for example after setMembers(null) or a null from
        // JSON, so adding never fails. After setMembers(null), addMember(r) leaves a one-element
        // set holding r.
        if (members == null) {
            members = new LinkedHashSet<>();
        }
        members.add(value);
    }
}
