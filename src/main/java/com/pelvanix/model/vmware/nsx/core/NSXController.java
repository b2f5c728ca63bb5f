/*
 * Holds a canonical NSX controller: its placement (host, datastore, resource pool, VM, file
 * systems), its cluster and appliance references, address, version, statuses, and the router
 * devices and management domains tied to it. The add and remove helpers work on the live
 * collections the getters return, and a static helper builds a guid from the cluster guid and the
 * controller IP. routerDevices is a List that addRouterDevice keeps free of duplicates, while
 * layer2ManagementDomains is a Set.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsx controller as the programs store it in the config store.
 */
public class NSXController extends BaseDataEntity {
    private Reference appliance;
    private Reference controllerCluster;
    private Reference datastore;
    /**
     * fileSystems and layer2ManagementDomains start as empty HashSets; replacing them through the
     * setters hands this object the caller's set itself.
     */
    private Set<Reference> fileSystems = new HashSet<>();
    private Reference host;
    private String id;
    private IpV4Address ipAddress;
    private JoinStatus joinStatus;
    private Set<Reference> layer2ManagementDomains = new HashSet<>();
    private NSXController.MajorityStatus majorityStatus;
    private Reference resourcePool;
    /**
     * Unlike the other collections, rolesInfo has no initial value, so getRolesInfo returns null
     * until setRolesInfo runs.
     */
    private HashSet<NSXControllerRoleInfo> rolesInfo;
    /**
     * A List, so router devices keep insertion order; duplicates are kept out only when entries go
     * through addRouterDevice, not setRouterDevices.
     */
    private List<Reference> routerDevices = new ArrayList<>();
    private String status;
    private String upgradeAvailable;
    private String version;
    private Reference vm;
    private ScopeType scopeType;

    public Reference getAppliance() {
        return appliance;
    }

    public void setAppliance(Reference appliance) {
        this.appliance = appliance;
    }

    public Reference getControllerCluster() {
        return controllerCluster;
    }

    public void setControllerCluster(Reference controllerCluster) {
        this.controllerCluster = controllerCluster;
    }

    public Reference getDatastore() {
        return datastore;
    }

    public void setDatastore(Reference datastore) {
        this.datastore = datastore;
    }

    public Set<Reference> getFileSystems() {
        return fileSystems;
    }

    public void setFileSystems(Set<Reference> fileSystems) {
        this.fileSystems = fileSystems;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IpV4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpV4Address ipAddress) {
        this.ipAddress = ipAddress;
    }

    public JoinStatus getJoinStatus() {
        return joinStatus;
    }

    public void setJoinStatus(JoinStatus joinStatus) {
        this.joinStatus = joinStatus;
    }

    public Set<Reference> getLayer2ManagementDomains() {
        return layer2ManagementDomains;
    }

    public void setLayer2ManagementDomains(Set<Reference> layer2ManagementDomains) {
        this.layer2ManagementDomains = layer2ManagementDomains;
    }

    public NSXController.MajorityStatus getMajorityStatus() {
        return majorityStatus;
    }

    public void setMajorityStatus(NSXController.MajorityStatus majorityStatus) {
        this.majorityStatus = majorityStatus;
    }

    public Reference getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(Reference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public HashSet<NSXControllerRoleInfo> getRolesInfo() {
        return rolesInfo;
    }

    public void setRolesInfo(HashSet<NSXControllerRoleInfo> rolesInfo) {
        this.rolesInfo = rolesInfo;
    }

    public List<Reference> getRouterDevices() {
        return routerDevices;
    }

    public void setRouterDevices(List<Reference> routerDevices) {
        this.routerDevices = routerDevices;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(String upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }

    /**
     * Adds through the getter, so it writes into whatever set was last given to
     * setLayer2ManagementDomains; a Reference already present is ignored by the set.
     */
    public void addLayer2ManagementDomain(Reference value) {
        getLayer2ManagementDomains().add(value);
    }

    /**
     * Returns true only when the reference was present and removed.
     */
    public boolean removeLayer2ManagementDomain(Reference value) {
        return getLayer2ManagementDomains().remove(value);
    }

    /**
     * contains scans the list, so each add costs time in proportion to its size; an equal
     * Reference already present leaves the list unchanged.
     */
    public void addRouterDevice(Reference value) {
        if (!getRouterDevices().contains(value)) {
            getRouterDevices().add(value);
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry and reports whether one was found.
     */
    public boolean removeRouterDevice(Reference value) {
        return getRouterDevices().remove(value);
    }

    /** @return the guid of a controller known by its IP within its controller cluster */
    public static String getNSXControllerAlternateGuid(String controllerClusterGuid, String controllerIp) {
        return controllerClusterGuid + ":" + controllerIp;
    }

    /**
     * The join status values the programs name.
     */
    public static enum JoinStatus {
        /**
         * Constant names are mixed case, so valueOf needs that exact spelling, e.g. Complete and
         * not COMPLETE.
         */
        Complete,
        Incomplete;
    }

    /**
     * The majority status values the programs name.
     */
    public static enum MajorityStatus {
        /**
         * Same mixed-case naming as JoinStatus; valueOf is case-sensitive.
         */
        Connected,
        Disconnected;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
