/*
 * Holds one host's collected state as a mutable bean that satisfies IHost, IServer,
 * ILinkLayerNeighborDiscoverySupportingDevice and IFeatures through plain field access. Scalar
 * values such as vendor, model, version, memory, addresses, connection state and maintenance state
 * sit beside sets of Reference values for the host's related objects, and each set starts empty
 * and insertion-ordered. Getters hand out the live sets, so the add helpers and any caller edit
 * the entity in place. available() is the only method that combines fields.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: host data.
 */
public class HostData extends BaseDataEntity implements IHost, IServer, ILinkLayerNeighborDiscoverySupportingDevice, IFeatures {
    /**
     * Entity type string of this class, in the same package.Class.config form that the other
     * entity classes of the package use.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostData.config";
    /**
     * The descriptive strings stay null until set, and nothing checks their format.
     */
    private String version;
    private String model;
    private String vendor;
    private String serviceTag;
    private String osFullName;

    /**
     * Single related objects are held as Reference values and stay null until a setter supplies
     * one.
     */
    private Reference associatedBladeServer;
    private Reference cluster;
    /**
     * connectionState and maintenanceMode together decide available(), and both start null.
     */
    private HostConnectionState connectionState;
    private CPUInfo cpuInfo;
    /**
     * Every set field starts as an empty LinkedHashSet, so it keeps insertion order and ignores an
     * element equal to one it already holds. A getter returns null only after a setter stored
     * null.
     */
    private Set<Reference> datastoreLinks = new LinkedHashSet<>();
    private Set<Reference> datastores = new LinkedHashSet<>();
    private Reference deviceSwitch;
    private DnsConfig dnsConfig;
    private Set<Reference> features = new LinkedHashSet<>();
    private Set<Reference> hostDiskLinks = new LinkedHashSet<>();
    private Set<Reference> hostVirtualSwitches = new LinkedHashSet<>();
    private Set<Reference> layer2ManagementDomains = new LinkedHashSet<>();
    private HostMaintenanceMode maintenanceMode;
    private Set<Reference> managementDevices = new LinkedHashSet<>();
    /**
     * An int, so an unset memory size reads as 0.
     */
    private int memoryMB;
    private Set<Reference> modules = new LinkedHashSet<>();
    /**
     * Unlike the other sets, neighbors holds DeviceNeighborInfo values rather than references; it
     * backs getNeighbors() of ILinkLayerNeighborDiscoverySupportingDevice.
     */
    private Set<DeviceNeighborInfo> neighbors = new LinkedHashSet<>();
    private Set<Reference> nodes = new LinkedHashSet<>();
    private Set<Reference> nonNsxModules = new LinkedHashSet<>();
    private String oSHostName;
    private Set<Reference> pnicSwitchPorts = new LinkedHashSet<>();
    private String primaryIpAddress;
    private IpRouteConfig routeConfig;
    private ServerRuntime runtime;
    private Set<Reference> scsiDisks = new LinkedHashSet<>();
    private HostHealthStatus status;
    private Set<Reference> vibs = new LinkedHashSet<>();
    private Set<Reference> virtualMachines = new LinkedHashSet<>();
    private Set<Reference> vmknics = new LinkedHashSet<>();
    private IpRouteConfig vxlanRouteConfig;
    private boolean witness;

    public Reference getAssociatedBladeServer() {
        return associatedBladeServer;
    }

    public void setAssociatedBladeServer(Reference associatedBladeServer) {
        this.associatedBladeServer = associatedBladeServer;
    }

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public HostConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(CPUInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    /**
     * Returns the live set, not a copy, so adding to or clearing the result changes this host.
     */
    public Set<Reference> getDatastoreLinks() {
        return datastoreLinks;
    }

    /**
     * Stores the given set itself, not a copy, so the caller and this host then share it.
     */
    public void setDatastoreLinks(Set<Reference> datastoreLinks) {
        this.datastoreLinks = datastoreLinks;
    }

    public Set<Reference> getDatastores() {
        return datastores;
    }

    public void setDatastores(Set<Reference> datastores) {
        this.datastores = datastores;
    }

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    public DnsConfig getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(DnsConfig dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public Set<Reference> getFeatures() {
        return features;
    }

    public void setFeatures(Set<Reference> features) {
        this.features = features;
    }

    public Set<Reference> getHostDiskLinks() {
        return hostDiskLinks;
    }

    public void setHostDiskLinks(Set<Reference> hostDiskLinks) {
        this.hostDiskLinks = hostDiskLinks;
    }

    public Set<Reference> getHostVirtualSwitches() {
        return hostVirtualSwitches;
    }

    public void setHostVirtualSwitches(Set<Reference> hostVirtualSwitches) {
        this.hostVirtualSwitches = hostVirtualSwitches;
    }

    public Set<Reference> getLayer2ManagementDomains() {
        return layer2ManagementDomains;
    }

    /**
     * Stores the given set as it is. After a null argument, addLayer2ManagementDomain throws
     * NullPointerException because it calls add on whatever the getter returns.
     */
    public void setLayer2ManagementDomains(Set<Reference> layer2ManagementDomains) {
        this.layer2ManagementDomains = layer2ManagementDomains;
    }

    public HostMaintenanceMode getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(HostMaintenanceMode maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public Set<Reference> getManagementDevices() {
        return managementDevices;
    }

    public void setManagementDevices(Set<Reference> managementDevices) {
        this.managementDevices = managementDevices;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public Set<Reference> getModules() {
        return modules;
    }

    public void setModules(Set<Reference> modules) {
        this.modules = modules;
    }

    public Set<DeviceNeighborInfo> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<DeviceNeighborInfo> neighbors) {
        this.neighbors = neighbors;
    }

    public Set<Reference> getNodes() {
        return nodes;
    }

    public void setNodes(Set<Reference> nodes) {
        this.nodes = nodes;
    }

    public Set<Reference> getNonNsxModules() {
        return nonNsxModules;
    }

    public void setNonNsxModules(Set<Reference> nonNsxModules) {
        this.nonNsxModules = nonNsxModules;
    }

    public String getOSHostName() {
        return oSHostName;
    }

    public void setOSHostName(String oSHostName) {
        this.oSHostName = oSHostName;
    }

    public Set<Reference> getPnicSwitchPorts() {
        return pnicSwitchPorts;
    }

    public void setPnicSwitchPorts(Set<Reference> pnicSwitchPorts) {
        this.pnicSwitchPorts = pnicSwitchPorts;
    }

    public String getPrimaryIpAddress() {
        return primaryIpAddress;
    }

    public void setPrimaryIpAddress(String primaryIpAddress) {
        this.primaryIpAddress = primaryIpAddress;
    }

    public IpRouteConfig getRouteConfig() {
        return routeConfig;
    }

    public void setRouteConfig(IpRouteConfig routeConfig) {
        this.routeConfig = routeConfig;
    }

    public ServerRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(ServerRuntime runtime) {
        this.runtime = runtime;
    }

    public Set<Reference> getScsiDisks() {
        return scsiDisks;
    }

    public void setScsiDisks(Set<Reference> scsiDisks) {
        this.scsiDisks = scsiDisks;
    }

    public HostHealthStatus getStatus() {
        return status;
    }

    public void setStatus(HostHealthStatus status) {
        this.status = status;
    }

    public Set<Reference> getVibs() {
        return vibs;
    }

    public void setVibs(Set<Reference> vibs) {
        this.vibs = vibs;
    }

    /**
     * Returns the live set, and the narrower Set return type satisfies IHost's Collection<?
     * extends Reference> signature.
     */
    public Set<Reference> getVirtualMachines() {
        return virtualMachines;
    }

    /**
     * Unlike every other set setter, this one copies the argument into a new LinkedHashSet, so
     * later changes to the caller's set do not reach this host. A null argument throws
     * NullPointerException from the LinkedHashSet constructor.
     */
    public void setVirtualMachines(Set<Reference> virtualMachines) {
        this.virtualMachines = new LinkedHashSet<>(virtualMachines);
    }

    public Set<Reference> getVmknics() {
        return vmknics;
    }

    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics;
    }

    public IpRouteConfig getVxlanRouteConfig() {
        return vxlanRouteConfig;
    }

    public void setVxlanRouteConfig(IpRouteConfig vxlanRouteConfig) {
        this.vxlanRouteConfig = vxlanRouteConfig;
    }

    public boolean getWitness() {
        return witness;
    }

    public void setWitness(boolean witness) {
        this.witness = witness;
    }

    /** @return whether the domain was not there yet */
    public boolean addLayer2ManagementDomain(Reference value) {
        // Goes through the getter, so it adds to whichever set setLayer2ManagementDomains last
        // stored, including one the caller still holds.
        return getLayer2ManagementDomains().add(value);
    }

    /**
     * Adds to the set returned by getNodes(). A reference equal to one already present leaves the
     * set unchanged, and unlike addLayer2ManagementDomain, no result reports this.
     */
    public void addNodes(Reference value) {
        getNodes().add(value);
    }

    /**
     * Adds to the pnicSwitchPorts set through its getter and ignores a duplicate.
     */
    public void addPnicSwitchPort(Reference value) {
        getPnicSwitchPorts().add(value);
    }

    /**
     * @return true when the host is connected and not in maintenance mode
     */
    @Override
    public boolean available() {
        // Compares against the enum constants. A null connectionState yields false, while a null
        // maintenanceMode counts as not in maintenance, so a host that is CONNECTED with no
        // maintenance value is available.
        return connectionState == HostConnectionState.CONNECTED && maintenanceMode != HostMaintenanceMode.INMAINTENANCEMODE;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Adds to the field directly rather than through the getter. Because setVirtualMachines keeps
     * its own copy, the element never reaches a set the caller passed in.
     */
    public void addVirtualMachine(Reference value) {
        virtualMachines.add(value);
    }

    /**
     * Adds through getVmknics(), so it writes into the set last given to setVmknics.
     */
    public void addVmknic(Reference value) {
        getVmknics().add(value);
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
