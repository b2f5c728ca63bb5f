/*
 * Holds the stored record of one NSX manager: its scalar settings plus references to its clusters,
 * hosts, edge devices, transport zones and other stored objects. Each collection field starts as
 * an empty HashSet. Each add method goes through the getter, so it adds to whatever set a setter
 * last installed, and the getters hand out that live set rather than a copy. Two helpers derive
 * values: a static builder of the manager-association guid, and a lookup of an installed feature's
 * version by name.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.FeatureInfo;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.IpV6Address;
import com.pelvanix.model.vmware.vcenter.core.IpfixConfiguration;
import com.pelvanix.model.vmware.nsx.v4_0.NSXClusterInfo;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx manager as the programs store it in the config store.
 */
public class NSXManager extends BaseManager {

    /**
     * Type tag of this stored config object; it ends in ".config", while the vendor-side entity
     * types in this package end in ".inventory".
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXManager.config";
    private Reference appliances;
    /**
     * These sets drop a duplicate reference only as far as Reference.equals and hashCode treat two
     * values as equal.
     */
    private Set<Reference> clusters = new HashSet<>();
    private Reference controllerCluster;
    private Set<Reference> edgeDevices = new HashSet<>();
    /**
     * Searched by getFeatureVersionFromName; a FeatureInfo whose name is null is never matched
     * there.
     */
    private Set<FeatureInfo> features = new HashSet<>();
    private Reference firewall;
    private FlowConfiguration flowConfiguration;
    private String fqdn;
    private Set<Reference> hosts = new HashSet<>();
    private String ipAddress;
    private IpV6Address ipV6Address;
    private IpfixConfiguration ipfixConfiguration;
    private Set<Reference> layer2ManagementDomains = new HashSet<>();
    private Reference managementDomain;
    private Reference managerAssociation;
    private NSXClusterInfo nsxClusterInfo;
    private Reference nsxManagerGroup;
    /** A manager that reports no cross-vCenter role stands alone: the programs compare the role unguarded. */
    private ManagerRoleType role = ManagerRoleType.STANDALONE;
    private Set<SegmentRange> segmentRanges = new HashSet<>();
    private Set<Reference> transportZones = new HashSet<>();
    private String vcHostname;
    private String version;
    private Reference vm;
    private VendorInfo managerInfo;

    public Reference getAppliances() {
        return appliances;
    }

    public void setAppliances(Reference appliances) {
        this.appliances = appliances;
    }

    public Set<Reference> getClusters() {
        return clusters;
    }

    public void setClusters(Set<Reference> clusters) {
        this.clusters = clusters;
    }

    public Reference getControllerCluster() {
        return controllerCluster;
    }

    public void setControllerCluster(Reference controllerCluster) {
        this.controllerCluster = controllerCluster;
    }

    public Set<Reference> getEdgeDevices() {
        return edgeDevices;
    }

    /**
     * Replaces the set outright; passing null here makes a later addEdgeDevice throw
     * NullPointerException, since that method calls add on whatever the getter returns.
     */
    public void setEdgeDevices(Set<Reference> edgeDevices) {
        this.edgeDevices = edgeDevices;
    }

    public Set<FeatureInfo> getFeatures() {
        return features;
    }

    public void setFeatures(Set<FeatureInfo> features) {
        this.features = features;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public FlowConfiguration getFlowConfiguration() {
        return flowConfiguration;
    }

    public void setFlowConfiguration(FlowConfiguration flowConfiguration) {
        this.flowConfiguration = flowConfiguration;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public IpV6Address getIpV6Address() {
        return ipV6Address;
    }

    public void setIpV6Address(IpV6Address ipV6Address) {
        this.ipV6Address = ipV6Address;
    }

    public IpfixConfiguration getIpfixConfiguration() {
        return ipfixConfiguration;
    }

    public void setIpfixConfiguration(IpfixConfiguration ipfixConfiguration) {
        this.ipfixConfiguration = ipfixConfiguration;
    }

    public Set<Reference> getLayer2ManagementDomains() {
        return layer2ManagementDomains;
    }

    public void setLayer2ManagementDomains(Set<Reference> layer2ManagementDomains) {
        this.layer2ManagementDomains = layer2ManagementDomains;
    }

    public Reference getManagementDomain() {
        return managementDomain;
    }

    public void setManagementDomain(Reference managementDomain) {
        this.managementDomain = managementDomain;
    }

    public Reference getManagerAssociation() {
        return managerAssociation;
    }

    public void setManagerAssociation(Reference managerAssociation) {
        this.managerAssociation = managerAssociation;
    }

    public NSXClusterInfo getNsxClusterInfo() {
        return nsxClusterInfo;
    }

    public void setNsxClusterInfo(NSXClusterInfo nsxClusterInfo) {
        this.nsxClusterInfo = nsxClusterInfo;
    }

    public Reference getNsxManagerGroup() {
        return nsxManagerGroup;
    }

    public void setNsxManagerGroup(Reference nsxManagerGroup) {
        this.nsxManagerGroup = nsxManagerGroup;
    }

    public ManagerRoleType getRole() {
        return role;
    }

    public void setRole(ManagerRoleType role) {
        this.role = role;
    }

    public Set<SegmentRange> getSegmentRanges() {
        return segmentRanges;
    }

    public void setSegmentRanges(Set<SegmentRange> segmentRanges) {
        this.segmentRanges = segmentRanges;
    }

    public Set<Reference> getTransportZones() {
        return transportZones;
    }

    public void setTransportZones(Set<Reference> transportZones) {
        this.transportZones = transportZones;
    }

    public String getVcHostname() {
        return vcHostname;
    }

    public void setVcHostname(String vcHostname) {
        this.vcHostname = vcHostname;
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
     * Adds to the live set from getEdgeDevices, so anyone already holding that set sees the new
     * reference.
     */
    public void addEdgeDevice(Reference value) {
        getEdgeDevices().add(value);
    }

    public void addTransportZone(Reference value) {
        getTransportZones().add(value);
    }

    public void addLayer2ManagementDomain(Reference value) {
        getLayer2ManagementDomains().add(value);
    }

    /** @return the guid of the entity associating an NSX manager with its vCenter */
    public static String getManagerAssociationGuid(String nsxManagerGuid) {
        // Plain prefixing with no checks: manager guid "nsx-a" gives "ManagerAssociation:nsx-a",
        // and a null guid gives "ManagerAssociation:null" by string concatenation.
        return "ManagerAssociation:" + nsxManagerGuid;
    }

    /**
     * @return the version of the installed feature with this name (e.g. "vxlan"), or null when the
     *         manager does not have the feature
     */
    public String getFeatureVersionFromName(String featureName) {
        // Linear scan of the feature set; if two features share a name, which version is returned
        // depends on HashSet iteration order.
        for (FeatureInfo feature : features) {
            // Calling equals on the argument means a null featureName throws NullPointerException.
            if (featureName.equals(feature.getName())) {
                // This version can itself be null, so a null result alone does not show that the
                // feature is absent.
                return feature.getVersion();
            }
        }
        // Reached both when no feature matches and when the feature set is empty.
        return null;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }
}
