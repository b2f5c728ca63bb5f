/*
 * Holds a virtual machine entity as it is stored in the model: identity strings, a connection
 * state, CPU and memory settings, network and DNS configuration, and Reference links to its host,
 * datastores, snapshots, disks, vnics, groups, roles and security objects. Most members are plain
 * get/set pairs. Each collection starts empty, and each setter stores the argument as given, null
 * included. The add helpers work on whatever collection the matching setter last stored. The two
 * setGroups overloads both end up setting the same groups field.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AgentInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entity: virtual machine data.
 */
public class VirtualMachineData extends BaseDataEntity implements IVirtualMachine, IServer {
    /**
     * Identifies this entity type: the class's full name with a ".config" suffix.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualMachineData.config";
    /**
     * This field and the four after it are declared apart from the others, and their accessors sit
     * after FieldsEnum. All five behave like the other plain fields.
     */
    private String version;
    /**
     * Uses VirtualMachineConnectionState, whose fromValue throws IllegalArgumentException for a
     * string that no constant is written as.
     */
    private VirtualMachineConnectionState connectionState;
    private String osFullName;
    private String externalId;
    private String description;

    /**
     * A List rather than a Set, so equal agent infos can appear more than once and their order is
     * kept.
     */
    private List<AgentInfo> agentInfos = new ArrayList<>();
    private String annotation;
    private Reference appliance;
    private Reference associatedId;
    private ResourceAllocation cpuAllocation;
    private CPUInfo cpuInfo;
    private Reference currentSnapshot;
    private Reference datacenter;
    /**
     * datastoreLinks and datastores are two separate reference sets, and nothing here keeps them
     * consistent with each other.
     */
    private Set<Reference> datastoreLinks = new LinkedHashSet<>();
    private Set<Reference> datastores = new LinkedHashSet<>();
    private DnsConfig dnsConfig;
    /**
     * Declared as a Collection and initialised as an ArrayList. After setGroups(Set), the stored
     * object is the caller's Set itself.
     */
    private Collection<Reference> groups = new ArrayList<>();
    private Reference host;
    private Set<Reference> lbServiceNodes = new LinkedHashSet<>();
    private ResourceAllocation memoryAllocation;
    /**
     * A primitive int, so an unset value reads as 0 MB.
     */
    private int memoryMB;
    private String oSHostName;
    /**
     * Kept in insertion order, with equal names dropped.
     */
    private Set<String> otherNames = new LinkedHashSet<>();
    private String primaryIpAddress;
    private Reference resourcePool;
    /**
     * VirtualMachineDataHelper.isServiceVM tests only whether this set is empty. Adding a role
     * therefore makes the VM count as a service VM.
     */
    private Set<Reference> roles = new LinkedHashSet<>();
    private Set<Reference> rootSnapshots = new LinkedHashSet<>();
    private IpRouteConfig routeConfig;
    private ServerRuntime runtime;
    private Set<Reference> securityGroups = new LinkedHashSet<>();
    private Reference securityTagData;
    private Set<Reference> securityTags = new LinkedHashSet<>();
    /**
     * A primitive boolean, so it is false until set.
     */
    private boolean special;
    private VendorType vendorType;
    private Set<Reference> virtualDisks = new LinkedHashSet<>();
    private String vmUUID;
    private Set<Reference> vnics = new LinkedHashSet<>();

    public List<AgentInfo> getAgentInfos() {
        return agentInfos;
    }

    public void setAgentInfos(List<AgentInfo> agentInfos) {
        this.agentInfos = agentInfos;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public Reference getAppliance() {
        return appliance;
    }

    public void setAppliance(Reference appliance) {
        this.appliance = appliance;
    }

    public Reference getAssociatedId() {
        return associatedId;
    }

    public void setAssociatedId(Reference associatedId) {
        this.associatedId = associatedId;
    }

    public ResourceAllocation getCpuAllocation() {
        return cpuAllocation;
    }

    public void setCpuAllocation(ResourceAllocation cpuAllocation) {
        this.cpuAllocation = cpuAllocation;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(CPUInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public Reference getCurrentSnapshot() {
        return currentSnapshot;
    }

    public void setCurrentSnapshot(Reference currentSnapshot) {
        this.currentSnapshot = currentSnapshot;
    }

    public Reference getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(Reference datacenter) {
        this.datacenter = datacenter;
    }

    public Set<Reference> getDatastoreLinks() {
        return datastoreLinks;
    }

    public void setDatastoreLinks(Set<Reference> datastoreLinks) {
        this.datastoreLinks = datastoreLinks;
    }

    public Set<Reference> getDatastores() {
        return datastores;
    }

    public void setDatastores(Set<Reference> datastores) {
        this.datastores = datastores;
    }

    public DnsConfig getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(DnsConfig dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public Collection<Reference> getGroups() {
        return groups;
    }

    public void setGroups(Collection<Reference> groups) {
        this.groups = groups;
    }

    @Override
    @com.fasterxml.jackson.annotation.JsonSetter
    public void setGroups(Set<Reference> groups) {
        // The cast is needed: without it, the call would resolve to this same Set overload, the
        // more specific match, and recurse until the stack overflows. The JsonSetter annotation
        // makes Jackson use this overload when it reads groups.
        setGroups((Collection<Reference>) groups);
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getLbServiceNodes() {
        return lbServiceNodes;
    }

    public void setLbServiceNodes(Set<Reference> lbServiceNodes) {
        this.lbServiceNodes = lbServiceNodes;
    }

    public ResourceAllocation getMemoryAllocation() {
        return memoryAllocation;
    }

    public void setMemoryAllocation(ResourceAllocation memoryAllocation) {
        this.memoryAllocation = memoryAllocation;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public String getOSHostName() {
        return oSHostName;
    }

    public void setOSHostName(String oSHostName) {
        this.oSHostName = oSHostName;
    }

    public Set<String> getOtherNames() {
        return otherNames;
    }

    public void setOtherNames(Set<String> otherNames) {
        this.otherNames = otherNames;
    }

    public String getPrimaryIpAddress() {
        return primaryIpAddress;
    }

    public void setPrimaryIpAddress(String primaryIpAddress) {
        this.primaryIpAddress = primaryIpAddress;
    }

    public Reference getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(Reference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public Set<Reference> getRoles() {
        return roles;
    }

    public void setRoles(Set<Reference> roles) {
        this.roles = roles;
    }

    public Set<Reference> getRootSnapshots() {
        return rootSnapshots;
    }

    public void setRootSnapshots(Set<Reference> rootSnapshots) {
        this.rootSnapshots = rootSnapshots;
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

    public Set<Reference> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(Set<Reference> securityGroups) {
        this.securityGroups = securityGroups;
    }

    public Reference getSecurityTagData() {
        return securityTagData;
    }

    public void setSecurityTagData(Reference securityTagData) {
        this.securityTagData = securityTagData;
    }

    public Set<Reference> getSecurityTags() {
        return securityTags;
    }

    public void setSecurityTags(Set<Reference> securityTags) {
        this.securityTags = securityTags;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public Set<Reference> getVirtualDisks() {
        return virtualDisks;
    }

    public void setVirtualDisks(Set<Reference> virtualDisks) {
        this.virtualDisks = virtualDisks;
    }

    public String getVmUUID() {
        return vmUUID;
    }

    public void setVmUUID(String vmUUID) {
        this.vmUUID = vmUUID;
    }

    public Set<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics;
    }

    public boolean addAgentInfo(AgentInfo value) {
        // With the default ArrayList, add always returns true, because duplicates are not checked.
        return getAgentInfos().add(value);
    }

    public void addLbServiceNode(Reference value) {
        // Ignores the result of Set.add, so the caller cannot tell whether the node was already
        // present.
        getLbServiceNodes().add(value);
    }

    public void addRole(Reference value) {
        // Ignores the result of Set.add, so adding a role that is already present is a silent
        // no-op.
        getRoles().add(value);
    }

    /**
     * Each constant carries the property name that a path through the model uses. HOST maps to
     * "host", the name of the host field in this class.
     */
    public enum FieldsEnum {
        HOST("host");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        /** @return the property's name, as a path through the model names it */
        public String getFieldName() {
            return fieldName;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public VirtualMachineConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(VirtualMachineConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}
