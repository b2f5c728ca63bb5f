/*
 * A mutable holder for one device group and its place in a group hierarchy. Parent, children,
 * ancestors, descendants and devices are PanReference values, not object links, and this class
 * never resolves them. PanDeviceGroupEntity wraps one instance with an entity id and a manager id.
 * Accessors only read or write fields, and nothing keeps the parent, child, ancestor and
 * descendant lists consistent with each other.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanDeviceGroup {
    /**
     * All five list fields start empty rather than null until a setter assigns null. Setters keep
     * the given list itself, and getters hand out the live list.
     */
    private List<PanReference> ancestorDeviceGroups = new ArrayList<>();
    private List<PanReference> childDeviceGroups = new ArrayList<>();
    /**
     * A primitive, so it reads false when never set and cannot tell an absent value from false.
     */
    private boolean containsVMSeries;
    private List<PanReference> descendantDeviceGroups = new ArrayList<>();
    private List<PanReference> devices = new ArrayList<>();
    private String entityId;
    /**
     * A single PanReference, unlike the list-valued devices; PanFirewall carries a deviceGroup
     * reference of its own.
     */
    private PanReference firewall;
    private String name;
    private PanReference parentDeviceGroup;
    private String serviceDefName;

    public List<PanReference> getAncestorDeviceGroups() {
        return ancestorDeviceGroups;
    }

    public void setAncestorDeviceGroups(List<PanReference> ancestorDeviceGroups) {
        this.ancestorDeviceGroups = ancestorDeviceGroups;
    }

    public List<PanReference> getChildDeviceGroups() {
        return childDeviceGroups;
    }

    public void setChildDeviceGroups(List<PanReference> childDeviceGroups) {
        this.childDeviceGroups = childDeviceGroups;
    }

    public boolean isContainsVMSeries() {
        return containsVMSeries;
    }

    public void setContainsVMSeries(boolean containsVMSeries) {
        this.containsVMSeries = containsVMSeries;
    }

    public List<PanReference> getDescendantDeviceGroups() {
        return descendantDeviceGroups;
    }

    public void setDescendantDeviceGroups(List<PanReference> descendantDeviceGroups) {
        this.descendantDeviceGroups = descendantDeviceGroups;
    }

    public List<PanReference> getDevices() {
        return devices;
    }

    public void setDevices(List<PanReference> devices) {
        this.devices = devices;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public PanReference getFirewall() {
        return firewall;
    }

    public void setFirewall(PanReference firewall) {
        this.firewall = firewall;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PanReference getParentDeviceGroup() {
        return parentDeviceGroup;
    }

    public void setParentDeviceGroup(PanReference parentDeviceGroup) {
        this.parentDeviceGroup = parentDeviceGroup;
    }

    public String getServiceDefName() {
        return serviceDefName;
    }

    public void setServiceDefName(String serviceDefName) {
        this.serviceDefName = serviceDefName;
    }
}
