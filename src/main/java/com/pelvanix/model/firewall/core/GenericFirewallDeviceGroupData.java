/*
 * Holds a firewall manager's device group object in the config store. BaseGenericFirewallData
 * supplies the association and feature maps and the entity type based on the model key. This class
 * adds the group's members, references to its cluster, firewall and router device, and descriptive
 * strings. All members are plain accessors with no checks.
 */
package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallDeviceGroupData extends BaseGenericFirewallData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallDeviceGroupData.config";
    /**
     * The cluster, firewall and router device references all start null and stay null until they
     * are set.
     */
    private Reference cluster;
    private String creator;
    private Reference firewall;
    private String ipAddress;
    /**
     * Starts as an empty HashSet, so iteration order is not defined. getMembers returns null only
     * after setMembers has stored a null.
     */
    private Set<Reference> members = new HashSet<>();
    private Reference routerDevice;
    private String type;
    private String vendor;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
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
