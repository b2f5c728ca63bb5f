/*
 * Holds one interface of a device in the canonical model: its addressing, VLAN and trunk settings,
 * port-channel members, links, ACL names, tunnel settings and the entities it stands for. Device
 * finds interfaces by the name inherited from BaseDataEntity or by id, and checks that ARP, MAC
 * and VRF entries name an existing interface. It numbers each interface's links by list position,
 * and it can place an interface that no VRF holds into the "default" VRF. Device's interface hash
 * reads only the name, id, MAC, both address fields, admin and protocol status, trunk, native VLAN
 * and port group, so changing other fields leaves that hash unchanged.
 */
package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.veriflow.core.enums.DeviceInterfaceType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical path-verification object of the config store.
 */
public class Interface extends BaseDataEntity {
    /**
     * Both member collections stay null until set, unlike the list fields below, which start
     * empty.
     */
    private Collection<String> activeMembers;
    private boolean adminStatus;
    private InterfaceDetails details = new InterfaceDetails();
    /**
     * Has no setter and is filled through getLinks. Device sets each link's id to its index, so
     * the first link gets 0.
     */
    private List<Link> links = new ArrayList<>();
    private HsrpEntry hsrpEntry;
    /**
     * Separate from the name: findInterfaceById matches this field, while findInterfaceByName
     * matches getName.
     */
    private String id;
    private boolean internal;
    private int mtu;
    private boolean nativeVlanTaggingEnabled;
    private Collection<String> passiveMembers;
    private boolean portChannel;
    private boolean protocolStatus;
    private boolean trunk;
    /**
     * Each range is inclusive, so a range of 10 to 20 holds both 10 and 20; a single VLAN is a
     * range of one.
     */
    private Collection<IdRange> trunkAllowedVlans = new ArrayList<>();
    /**
     * Zero when never set, as for mtu.
     */
    private int vlanId;
    private boolean vlanInterface;

    public Collection<String> getActiveMembers() {
        return activeMembers;
    }

    public void setActiveMembers(Collection<String> activeMembers) {
        this.activeMembers = activeMembers;
    }

    public boolean isAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(boolean adminStatus) {
        this.adminStatus = adminStatus;
    }

    public InterfaceDetails getDetails() {
        return details;
    }

    public void setDetails(InterfaceDetails details) {
        // A null here replaces the default InterfaceDetails, and getDetails then returns null.
        this.details = details;
    }

    /** The interface's first link, or null when it has none. */
    public Link getFirstLink() {
        // Depends on list order; with no links it returns null rather than throwing.
        return links.isEmpty() ? null : links.get(0);
    }

    public List<Link> getLinks() {
        return links;
    }

    public HsrpEntry getHsrpEntry() {
        return hsrpEntry;
    }

    public void setHsrpEntry(HsrpEntry hsrpEntry) {
        this.hsrpEntry = hsrpEntry;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public boolean isNativeVlanTaggingEnabled() {
        return nativeVlanTaggingEnabled;
    }

    public void setNativeVlanTaggingEnabled(boolean nativeVlanTaggingEnabled) {
        this.nativeVlanTaggingEnabled = nativeVlanTaggingEnabled;
    }

    public Collection<String> getPassiveMembers() {
        return passiveMembers;
    }

    public void setPassiveMembers(Collection<String> passiveMembers) {
        this.passiveMembers = passiveMembers;
    }

    public boolean isPortChannel() {
        return portChannel;
    }

    public void setPortChannel(boolean portChannel) {
        this.portChannel = portChannel;
    }

    public boolean isProtocolStatus() {
        return protocolStatus;
    }

    public void setProtocolStatus(boolean protocolStatus) {
        this.protocolStatus = protocolStatus;
    }

    public boolean isTrunk() {
        return trunk;
    }

    public void setTrunk(boolean trunk) {
        this.trunk = trunk;
    }

    public Collection<IdRange> getTrunkAllowedVlans() {
        return trunkAllowedVlans;
    }

    public void setTrunkAllowedVlans(Collection<IdRange> trunkAllowedVlans) {
        // A null argument makes getTrunkAllowedVlans return null instead of an empty collection.
        this.trunkAllowedVlans = trunkAllowedVlans;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public boolean isVlanInterface() {
        return vlanInterface;
    }

    public void setVlanInterface(boolean vlanInterface) {
        this.vlanInterface = vlanInterface;
    }

    /**
     * @return the active or the passive member interfaces of a port channel (null when none were
     *         given)
     */
    public Collection<String> getMembers(boolean active) {
        // Returns the stored collection itself, so changes to it show in the interface; it is null
        // when that side was never set.
        return active ? activeMembers : passiveMembers;
    }

    private String macAddress;
    private String networkAddress;
    /**
     * Unlike networkAddress, this holds the whole secondary list as one string, and Device hashes
     * it as that string, so reordering the list changes the hash.
     */
    private String networkAddresses;
    private int nativeVlan;
    private long speed;
    private String description;
    private DeviceInterfaceType type;
    private String portGroup;
    private String groupInterfaceName;
    /**
     * Both ACL lists start empty and keep the names in the order they were added.
     */
    private List<String> inboundAcls = new ArrayList<>();
    private List<String> outboundAcls = new ArrayList<>();
    private boolean tunnelEndpoint;
    private String tunnelEndpointSourceAddress;
    /**
     * Insertion-ordered sets, so adding an id or key that is already present leaves one copy.
     */
    private Set<Integer> geneveTunnelIsolations = new LinkedHashSet<>();
    private Set<ModelKey> associatedEntities = new LinkedHashSet<>();
    /**
     * Final with no setter, so entries are added and removed through getContexts.
     */
    private final List<ContextEntry> contexts = new ArrayList<>();

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /** The primary address of the interface as a prefix, e.g. "10.0.0.1/24". */
    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    /** The secondary addresses of the interface, as a JSON list of prefixes. */
    public String getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(String networkAddresses) {
        this.networkAddresses = networkAddresses;
    }

    public int getNativeVlan() {
        return nativeVlan;
    }

    public void setNativeVlan(int nativeVlan) {
        this.nativeVlan = nativeVlan;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DeviceInterfaceType getType() {
        return type;
    }

    public void setType(DeviceInterfaceType type) {
        this.type = type;
    }

    public String getPortGroup() {
        return portGroup;
    }

    public void setPortGroup(String portGroup) {
        this.portGroup = portGroup;
    }

    /** The name of the LAG interface this interface is a member of. */
    public String getGroupInterfaceName() {
        return groupInterfaceName;
    }

    public void setGroupInterfaceName(String groupInterfaceName) {
        this.groupInterfaceName = groupInterfaceName;
    }

    public List<String> getInboundAcls() {
        return inboundAcls;
    }

    public void setInboundAcls(List<String> inboundAcls) {
        this.inboundAcls = inboundAcls;
    }

    public List<String> getOutboundAcls() {
        return outboundAcls;
    }

    public void setOutboundAcls(List<String> outboundAcls) {
        this.outboundAcls = outboundAcls;
    }

    public boolean isTunnelEndpoint() {
        return tunnelEndpoint;
    }

    public void setTunnelEndpoint(boolean tunnelEndpoint) {
        this.tunnelEndpoint = tunnelEndpoint;
    }

    public String getTunnelEndpointSourceAddress() {
        return tunnelEndpointSourceAddress;
    }

    public void setTunnelEndpointSourceAddress(String tunnelEndpointSourceAddress) {
        // Only stores the value; nothing here requires tunnelEndpoint to be true when it is set.
        this.tunnelEndpointSourceAddress = tunnelEndpointSourceAddress;
    }

    /** The isolation ids (VNIs) of the Geneve tunnels the interface terminates. */
    public Set<Integer> getGeneveTunnelIsolations() {
        return geneveTunnelIsolations;
    }

    /** The stored entities (ports, shared devices) the interface stands for. */
    public Set<ModelKey> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(Set<ModelKey> associatedEntities) {
        // Replaces the set with the caller's own, so order and duplicate handling then follow that
        // set's type; a null argument makes getAssociatedEntities return null.
        this.associatedEntities = associatedEntities;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
