/*
 * Top-level ACI fabric record: sets of References to controllers, switches and tenants, one
 * Reference to a router device, and model and vendor strings. It only stores links. Tenant records
 * point back through ACITenantData.fabric, and nothing here keeps both directions in step.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACILogicalFabric extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACILogicalFabric.config";
    private Set<Reference> controllers = new HashSet<>();
    private String model;
    private Reference routerDevice;
    /**
     * A LinkedHashSet, so switches iterate in the order added, while controllers and tenants are
     * HashSets with no fixed order.
     */
    private Set<Reference> switches = new LinkedHashSet<>();
    private Set<Reference> tenants = new HashSet<>();
    private String vendor;

    public Set<Reference> getControllers() {
        return controllers;
    }

    public void setControllers(Set<Reference> controllers) {
        this.controllers = controllers;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public Set<Reference> getSwitches() {
        return switches;
    }

    public void setSwitches(Set<Reference> switches) {
        this.switches = switches;
    }

    public Set<Reference> getTenants() {
        return tenants;
    }

    public void setTenants(Set<Reference> tenants) {
        this.tenants = tenants;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
