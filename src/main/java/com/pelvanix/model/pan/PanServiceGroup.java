/*
 * Mutable holder for a named group of services as mapped from JSON: identity fields, a device
 * group reference and a list of member references. Every field except the member list starts null.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanServiceGroup {
    private String description;
    private PanReference deviceGroup;
    private String entityId;
    /**
     * Starts as an empty ArrayList, so a group with no members yields an empty list rather than
     * null. Being a list, it keeps order and duplicate references. The getter hands out this live
     * list, and the setter swaps it wholesale, null included.
     */
    private List<PanReference> member = new ArrayList<>();
    private String name;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PanReference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(PanReference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<PanReference> getMember() {
        return member;
    }

    public void setMember(List<PanReference> member) {
        this.member = member;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
