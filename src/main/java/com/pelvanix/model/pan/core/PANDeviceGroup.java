/*
 * Canonical device group recording its place in a hierarchy (parent, children, ancestors,
 * descendants) and the logical devices, virtual systems, clusters and firewall it covers, plus
 * several string-valued address and service fields. Every collection is a HashSet, so iteration
 * order is unspecified and repeats are dropped. The setters are independent, so nothing here keeps
 * the hierarchy sets consistent with each other or with parentDeviceGroup; whoever fills them must
 * fill them together.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANDeviceGroup extends BaseDataEntity {

    /**
     * Fixed type string not derived from the class name; moving the class does not change it.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANDeviceGroup.config";
    /**
     * These four address fields and serviceDefinition are single strings, not collections of
     * references, and nothing here splits or parses them.
     */
    private String addressGroups;
    private String addresses;
    /**
     * Starts empty rather than null. The getter returns the live set, so callers that add to it
     * change this group directly.
     */
    private Set<Reference> ancestorDeviceGroups = new HashSet<>();
    private Set<Reference> childDeviceGroups = new HashSet<>();
    private Set<Reference> clusters = new HashSet<>();
    /**
     * Primitive flag, false by default, so an unset value reads the same as an explicit false.
     */
    private boolean containsVMSeries;
    private Set<Reference> descendantDeviceGroups = new HashSet<>();
    private Set<Reference> logicalDevices = new HashSet<>();
    private Reference panFirewall;
    /**
     * At most one parent, and null until set, so a root group and a group not yet filled look the
     * same.
     */
    private Reference parentDeviceGroup;
    private String serviceDefinition;
    private String sharedAddressGroups;
    private String sharedAddresses;
    private Set<Reference> virtualSystems = new HashSet<>();

    public String getAddressGroups() {
        return addressGroups;
    }

    public void setAddressGroups(String addressGroups) {
        this.addressGroups = addressGroups;
    }

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public Set<Reference> getAncestorDeviceGroups() {
        return ancestorDeviceGroups;
    }

    public void setAncestorDeviceGroups(Set<Reference> ancestorDeviceGroups) {
        this.ancestorDeviceGroups = ancestorDeviceGroups;
    }

    public Set<Reference> getChildDeviceGroups() {
        return childDeviceGroups;
    }

    public void setChildDeviceGroups(Set<Reference> childDeviceGroups) {
        this.childDeviceGroups = childDeviceGroups;
    }

    public Set<Reference> getClusters() {
        return clusters;
    }

    public void setClusters(Set<Reference> clusters) {
        this.clusters = clusters;
    }

    public boolean isContainsVMSeries() {
        return containsVMSeries;
    }

    public void setContainsVMSeries(boolean containsVMSeries) {
        this.containsVMSeries = containsVMSeries;
    }

    public Set<Reference> getDescendantDeviceGroups() {
        return descendantDeviceGroups;
    }

    public void setDescendantDeviceGroups(Set<Reference> descendantDeviceGroups) {
        this.descendantDeviceGroups = descendantDeviceGroups;
    }

    public Set<Reference> getLogicalDevices() {
        return logicalDevices;
    }

    public void setLogicalDevices(Set<Reference> logicalDevices) {
        this.logicalDevices = logicalDevices;
    }

    public Reference getPanFirewall() {
        return panFirewall;
    }

    public void setPanFirewall(Reference panFirewall) {
        this.panFirewall = panFirewall;
    }

    public Reference getParentDeviceGroup() {
        return parentDeviceGroup;
    }

    public void setParentDeviceGroup(Reference parentDeviceGroup) {
        this.parentDeviceGroup = parentDeviceGroup;
    }

    public String getServiceDefinition() {
        return serviceDefinition;
    }

    public void setServiceDefinition(String serviceDefinition) {
        this.serviceDefinition = serviceDefinition;
    }

    public String getSharedAddressGroups() {
        return sharedAddressGroups;
    }

    public void setSharedAddressGroups(String sharedAddressGroups) {
        this.sharedAddressGroups = sharedAddressGroups;
    }

    public String getSharedAddresses() {
        return sharedAddresses;
    }

    public void setSharedAddresses(String sharedAddresses) {
        this.sharedAddresses = sharedAddresses;
    }

    public Set<Reference> getVirtualSystems() {
        return virtualSystems;
    }

    public void setVirtualSystems(Set<Reference> virtualSystems) {
        this.virtualSystems = virtualSystems;
    }
}
