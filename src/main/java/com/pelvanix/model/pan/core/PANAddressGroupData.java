package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANAddressGroupData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANAddressGroupData.config";
    private Reference associatedSg;
    private String description;
    private Reference deviceGroup;
    private String filter;
    private List<Reference> members = new ArrayList<>();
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

    public List<Reference> getMembers() {
        return members;
    }

    public void setMembers(List<Reference> members) {
        this.members = members;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void addMember(Reference value) {
        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(value);
    }
}
