/*
 * Holds one load-balancer device for the config store: its make, serial and vendor, single
 * references to an L3 switch and a logical router, and sets of references to its pools, service
 * nodes and virtual servers. The three sets start empty. Their setters can replace them or set
 * them to null, and the add methods fill them one reference at a time.
 */
package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical load-balancer object of the config store.
 */
public class LBCoreDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.LBCoreDevice.config";
    private Reference l3SwitchRef;
    private Reference logicalRouterRef;
    private String model;
    /**
     * The getters hand out these live sets, so a caller that adds to or clears a returned set
     * changes this device. The setters keep the given set itself, not a copy.
     */
    private Set<Reference> pools = new HashSet<>();
    private String serial;
    private Set<Reference> serviceNodes = new HashSet<>();
    private String vendor;
    private String vendorSubType;
    private Set<Reference> virtualServers = new HashSet<>();

    public Reference getL3SwitchRef() {
        return l3SwitchRef;
    }

    public void setL3SwitchRef(Reference l3SwitchRef) {
        this.l3SwitchRef = l3SwitchRef;
    }

    public Reference getLogicalRouterRef() {
        return logicalRouterRef;
    }

    public void setLogicalRouterRef(Reference logicalRouterRef) {
        this.logicalRouterRef = logicalRouterRef;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Set<Reference> getPools() {
        return pools;
    }

    public void setPools(Set<Reference> pools) {
        this.pools = pools;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Set<Reference> getServiceNodes() {
        return serviceNodes;
    }

    public void setServiceNodes(Set<Reference> serviceNodes) {
        this.serviceNodes = serviceNodes;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorSubType() {
        return vendorSubType;
    }

    public void setVendorSubType(String vendorSubType) {
        this.vendorSubType = vendorSubType;
    }

    public Set<Reference> getVirtualServers() {
        return virtualServers;
    }

    public void setVirtualServers(Set<Reference> virtualServers) {
        this.virtualServers = virtualServers;
    }

    /**
     * Recreates the set when a setter left it null, so adding never fails on null. A reference
     * equal to one already held, by Reference's equals and hashCode, leaves the set unchanged.
     */
    public void addPool(Reference value) {
        if (pools == null) {
            pools = new HashSet<>();
        }
        pools.add(value);
    }

    public void addServiceNode(Reference value) {
        if (serviceNodes == null) {
            serviceNodes = new HashSet<>();
        }
        serviceNodes.add(value);
    }

    public void addVirtualServer(Reference value) {
        if (virtualServers == null) {
            virtualServers = new HashSet<>();
        }
        virtualServers.add(value);
    }
}
