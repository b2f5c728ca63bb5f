package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANServiceGroupData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANServiceGroupData.config";
    private String description;
    private Reference location;
    private List<Reference> members = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getLocation() {
        return location;
    }

    public void setLocation(Reference location) {
        this.location = location;
    }

    public List<Reference> getMembers() {
        return members;
    }

    public void setMembers(List<Reference> members) {
        this.members = members;
    }

    public void addMember(Reference value) {
        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(value);
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        description = null;
        location = null;
        members = new ArrayList<>();
    }
}
