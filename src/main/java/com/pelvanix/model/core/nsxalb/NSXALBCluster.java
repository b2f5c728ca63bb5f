/*
 * Data entity for an NSXALB cluster: its operational status, the controllers in it, an inventory
 * set, an address, a tenant reference and a version string. Controllers are held as references
 * rather than as NSXALBController objects, so the cluster and its controllers are stored as
 * separate entities.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBClusterOperationalStatus;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXALB cluster.
 */
public class NSXALBCluster extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBCluster.config";
    private NSXALBClusterOperationalStatus operationStatus;

    /**
     * Both reference sets start empty and keep insertion order; the setters store the caller's set
     * itself, so later edits by the caller show here.
     */
    private Set<Reference> controllers = new LinkedHashSet<>();
    private Set<Reference> inventorySet = new LinkedHashSet<>();
    private IpAddress ipAddress;
    private Reference tenantRef;
    /**
     * The version is free text; nothing here parses or compares it.
     */
    private String version;

    public Set<Reference> getControllers() {
        return controllers;
    }

    public void setControllers(Set<Reference> controllers) {
        this.controllers = controllers;
    }

    public Set<Reference> getInventorySet() {
        return inventorySet;
    }

    public void setInventorySet(Set<Reference> inventorySet) {
        this.inventorySet = inventorySet;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public NSXALBClusterOperationalStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(NSXALBClusterOperationalStatus operationStatus) {
        this.operationStatus = operationStatus;
    }
}
