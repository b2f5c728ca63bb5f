package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

public class GenericFirewallDeviceGroupData extends BaseDataEntity {

    public static final String BASE_ENTITY_TYPE = "base_entity_type";
    private Reference cluster;
    private Reference firewall;
    private Set<Reference> members = new HashSet<>();
    private Reference routerDevice;
    private String vendor;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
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

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
