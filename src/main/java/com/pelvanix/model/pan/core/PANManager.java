/*
 * Canonical manager record built on BaseManager. It holds its address and fqdn, last sync time,
 * status, vendor info, an nsx manager reference, and the clusters, device groups and service
 * definition names it knows. resetPrimaryData empties all of these plus the inherited inventory
 * set and manager id, so a stored object can be refilled. FieldsEnum maps a constant to the
 * nsxManager field name.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANManager.config";

    private Set<Reference> clusters = new HashSet<>();
    private Set<Reference> deviceGroups = new HashSet<>();
    private String fqdn;
    private String ipAddress;
    /**
     * Boxed Long, null until a sync time is set and null again after a reset.
     */
    private Long lastSyncedTime;
    private Reference nsxManager;
    private Set<String> serviceDefNames = new HashSet<>();
    private PANPartnerServiceManagerStatus status;
    private VendorInfo managerInfo;

    public Set<Reference> getClusters() {
        return clusters;
    }

    public void setClusters(Set<Reference> clusters) {
        this.clusters = clusters;
    }

    public Set<Reference> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(Set<Reference> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Long getLastSyncedTime() {
        return lastSyncedTime;
    }

    public void setLastSyncedTime(Long lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Set<String> getServiceDefNames() {
        return serviceDefNames;
    }

    public void setServiceDefNames(Set<String> serviceDefNames) {
        this.serviceDefNames = serviceDefNames;
    }

    public PANPartnerServiceManagerStatus getStatus() {
        return status;
    }

    public void setStatus(PANPartnerServiceManagerStatus status) {
        this.status = status;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        // Fresh sets are assigned rather than the old ones cleared. A caller still holding a set
        // from an earlier getter keeps its old contents and does not see the reset.
        clusters = new HashSet<>();
        deviceGroups = new HashSet<>();
        fqdn = null;
        // The inherited inventory set is replaced with an empty ordered set too.
        setInventorySet(new LinkedHashSet<>());
        ipAddress = null;
        lastSyncedTime = null;
        // The inherited manager id is cleared as well, so it must be set again after a reset.
        setManagerId(null);
        nsxManager = null;
        serviceDefNames = new HashSet<>();
        status = null;
        managerInfo = null;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }

    /** Names of the fields that programs watch for changes. */
    public enum FieldsEnum {
        /**
         * The string is the field's name, so renaming nsxManager means changing it here too.
         */
        NSXMANAGER("nsxManager");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
