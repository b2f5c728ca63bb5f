/*
 * A mutable holder for one address group, kept in the addressGroups list of PanAddressbase. It has
 * the same single-valued fields as PanAddress, but its netmask and range entries are lists, and it
 * adds a filter string and member references. Every accessor reads or writes a field directly,
 * with no checks.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanAddressGroup {
    private String description;
    private PanReference deviceGroup;
    private String entityId;
    private String filter;
    /**
     * The three list fields start as empty ArrayLists, so their getters return an empty list
     * rather than null until a setter is given null.
     */
    private List<String> ipNetmask = new ArrayList<>();
    private List<String> ipRange = new ArrayList<>();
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

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<String> getIpNetmask() {
        return ipNetmask;
    }

    /**
     * Setters store the caller's list itself, not a copy, so later changes to that list, or to the
     * list a getter returns, alter this group.
     */
    public void setIpNetmask(List<String> ipNetmask) {
        this.ipNetmask = ipNetmask;
    }

    public List<String> getIpRange() {
        return ipRange;
    }

    public void setIpRange(List<String> ipRange) {
        this.ipRange = ipRange;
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
