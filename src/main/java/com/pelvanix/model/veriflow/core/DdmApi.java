package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.veriflow.core.enums.AclProtocolType;
import com.pelvanix.model.veriflow.core.enums.DeviceInterfaceType;
import com.pelvanix.model.veriflow.core.enums.ObjectGroupType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The calls through which the path-verification programs build and edit the device model
 * (devices, interfaces, links, ACL entries, the network), one static method per change. A
 * context, where given, records the stored entity the change comes from; null adds none.
 */
public final class DdmApi {

    private DdmApi() {
    }

    public static void setId(Device device, String id) {
        device.setId(id);
    }

    public static void setId(Interface intf, String id) {
        intf.setId(id);
    }

    /** The time the device's data was read, as a string. */
    public static void setTimestamp(Device device, String timestamp) {
        device.setTimestamp(timestamp);
    }

    /** Replaces the network's devices with the given ones. */
    public static void setDevices(Network network, Set<Device> devices) {
        network.setDevices(new ArrayList<>(devices));
    }

    public static void setNextHopDeviceId(Link link, String nextHopDeviceId) {
        link.setNextHopDeviceId(nextHopDeviceId);
    }

    public static void setNextHopInterfaceId(Link link, String nextHopInterfaceId) {
        link.setNextHopInterfaceId(nextHopInterfaceId);
    }

    /** The object group the entry's source addresses are matched against. */
    public static void setSourceIpObjectGroupName(AclEntry aclEntry, String objectGroupName) {
        aclEntry.setSourceIpObjectGroupName(objectGroupName);
    }

    /** The object group the entry's destination addresses are matched against. */
    public static void setDestinationIpObjectGroupName(AclEntry aclEntry, String objectGroupName) {
        aclEntry.setDestinationIpObjectGroupName(objectGroupName);
    }

    /** Gives the entry a context it traces back to (e.g. that of the entry it was copied from). */
    public static void addContext(AclEntry aclEntry, ContextEntry context) {
        addTo(aclEntry.getContexts(), context);
    }

    public static void addContext(Layer3Rule rule, ContextEntry context) {
        addTo(rule.getContexts(), context);
    }

    public static void addContext(NextHop nextHop, ContextEntry context) {
        addTo(nextHop.getContexts(), context);
    }

    // ------------------------------------------------------------------------------------------
    // devices

    public static void setVendorIdOverride(Device device, String vendorId) {
        device.setVendorIdOverride(vendorId);
    }

    public static void setHypervisor(Device device, String hypervisor) {
        device.setHypervisor(hypervisor);
    }

    public static void setSystemHostName(Device device, String hostName) {
        device.setSystemHostName(hostName);
    }

    public static void setSystemDomainName(Device device, String domainName) {
        device.setSystemDomainName(domainName);
    }

    public static void setGeneveEnabled(Device device, boolean enabled) {
        device.setGeneveEnabled(enabled);
    }

    public static void setL2BroadcastEnabled(DeviceDetails details, boolean enabled) {
        details.setL2BroadcastEnabled(enabled);
    }

    /** Whether frames may leave through the port they came in on. */
    public static void setInPort(DeviceDetails details, boolean inPort) {
        details.setInPort(inPort);
    }

    /** Whether frames may leave through another port of the port group they came in on. */
    public static void setInPortOnPortGroup(DeviceDetails details, boolean inPortOnPortGroup) {
        details.setInPortOnPortGroup(inPortOnPortGroup);
    }

    /**
     * A device with the identity of the given one (id, names, type, vendor, manager, time) and
     * none of its tables; with keepInterfaces its interfaces are kept. An empty device for a
     * block list stands in for a device whose real data is not used.
     */
    public static Device createBasicDevice(Device device, boolean keepInterfaces, boolean emptyDeviceForBlockList) {
        Device basic = new Device(device.getId(), device.getUuid(), device.getName(), device.getManagerId(),
                device.getType(), device.getVendor(), device.getModel(), device.getOsVersion(), device.getTimestamp());
        basic.setVendorIdOverride(device.getVendorIdOverride());
        basic.setHypervisor(device.getHypervisor());
        basic.setSystemHostName(device.getSystemHostName());
        basic.setSystemDomainName(device.getSystemDomainName());
        basic.getDetails().setParentDeviceInfo(device.getDetails().getParentDeviceInfo());
        basic.getDetails().setEmptyDeviceForBlockList(emptyDeviceForBlockList);
        if (keepInterfaces) {
            basic.setInterfaces(new ArrayList<>(device.getInterfaces()));
        }
        return basic;
    }

    // ------------------------------------------------------------------------------------------
    // MAC and ARP tables

    public static void addMacTableEntry(Device device, MacTableEntry entry, ContextEntry context) {
        addTo(entry.getContexts(), context);
        device.getMacTableEntries().add(entry);
    }

    public static void setIncomingPortGroup(MacTableEntry entry, String portGroup) {
        entry.setIncomingPortGroup(portGroup);
    }

    public static void setPriority(MacTableEntry entry, int priority) {
        entry.setPriority(priority);
    }

    public static void addArpTableEntry(Device device, ArpTableEntry entry, ContextEntry context) {
        addTo(entry.getContexts(), context);
        device.getArpTableEntries().add(entry);
    }

    /** Adds an ARP entry built from its parts (see ArpTableEntry) and returns it. */
    public static ArpTableEntry addArpTableEntry(Device device, String networkAddress, String hardwareAddress,
                                                 String interfaceName, int vlan, boolean local, boolean stale,
                                                 String nextHopDeviceId, String nextHopInterfaceId, int priority,
                                                 String vrfName, ContextEntry context) {
        ArpTableEntry entry = new ArpTableEntry(networkAddress, hardwareAddress, interfaceName, vlan, local, stale,
                nextHopDeviceId, nextHopInterfaceId, priority, vrfName);
        addArpTableEntry(device, entry, context);
        return entry;
    }

    public static void setForceL2Forward(ArpTableEntry entry, boolean forceL2Forward) {
        entry.setForceL2Forward(forceL2Forward);
    }

    // ------------------------------------------------------------------------------------------
    // interfaces and links

    /**
     * Adds an interface to the device and returns it. The primary address is a prefix
     * ("10.0.0.1/24", or null); vlan ranges are those a trunk carries; mtu and speed are -1
     * when unknown.
     */
    public static Interface addInterface(Device device, String name, String macAddress, String networkAddress,
                                         boolean adminUp, boolean operUp, int mtu, boolean trunk, int nativeVlan,
                                         List<IdRange> vlanRanges, long speed, String description,
                                         DeviceInterfaceType type, ContextEntry context) {
        Interface intf = new Interface();
        intf.setName(name);
        intf.setMacAddress(macAddress);
        intf.setNetworkAddress(networkAddress);
        intf.setAdminStatus(adminUp);
        intf.setProtocolStatus(operUp);
        intf.setMtu(mtu);
        intf.setTrunk(trunk);
        intf.setNativeVlan(nativeVlan);
        intf.setTrunkAllowedVlans(vlanRanges == null ? new ArrayList<>() : new ArrayList<>(vlanRanges));
        intf.setSpeed(speed);
        intf.setDescription(description);
        intf.setType(type);
        intf.setPortChannel(type == DeviceInterfaceType.DIT_LAG);
        addTo(intf.getContexts(), context);
        device.getInterfaces().add(intf);
        return intf;
    }

    public static void setPortGroup(Interface intf, String portGroup) {
        intf.setPortGroup(portGroup);
    }

    public static void setVirtual(InterfaceDetails details, boolean virtual) {
        details.setVirtual(virtual);
    }

    /** The secondary addresses of the interface, as a JSON list of prefixes. */
    public static void setNetworkAddresses(Interface intf, String networkAddressesJson) {
        intf.setNetworkAddresses(networkAddressesJson);
    }

    public static void setGroupInterfaceName(Interface intf, String groupInterfaceName) {
        intf.setGroupInterfaceName(groupInterfaceName);
    }

    public static void setInboundAcls(Interface intf, List<String> aclNames) {
        intf.setInboundAcls(new ArrayList<>(aclNames));
    }

    public static void setOutboundAcls(Interface intf, List<String> aclNames) {
        intf.setOutboundAcls(new ArrayList<>(aclNames));
    }

    public static void setTunnelEndpoint(Interface intf, boolean tunnelEndpoint) {
        intf.setTunnelEndpoint(tunnelEndpoint);
    }

    public static void setTunnelEndpointSourceAddress(Interface intf, String sourceAddress) {
        intf.setTunnelEndpointSourceAddress(sourceAddress);
    }

    public static void addGeneveTunnelIsolation(Interface intf, int isolationId) {
        intf.getGeneveTunnelIsolations().add(isolationId);
    }

    public static void setInterfaceAssociatedEntities(Interface intf, Set<ModelKey> entities) {
        intf.setAssociatedEntities(new LinkedHashSet<>(entities));
    }

    /** The neighbor at the far end of the interface's first link (a physical link is created when it has none). */
    public static void setLinkNextHop(Interface intf, Neighbor neighbor) {
        if (intf.getLinks().isEmpty()) {
            intf.getLinks().add(new Link(0, 0, null, null, null,
                    com.pelvanix.model.veriflow.core.enums.LinkType.LT_PHYSICAL, null));
        }
        intf.getFirstLink().setNeighbor(neighbor);
    }

    public static void addLink(Interface intf, Link link) {
        intf.getLinks().add(link);
    }

    /** Adds the local member interface to the link, once. */
    public static void addOrUpdateLocalInterfaceName(Link link, String interfaceName) {
        if (!link.getLocalInterfaceNames().contains(interfaceName)) {
            link.getLocalInterfaceNames().add(interfaceName);
        }
    }

    /** Numbers the interface's links 0, 1, ... in their order. */
    public static void updateLinkIds(Interface intf) {
        List<Link> links = intf.getLinks();
        for (int i = 0; i < links.size(); i++) {
            links.get(i).setId(i);
        }
    }

    // ------------------------------------------------------------------------------------------
    // VRFs and routes

    /** The device's VRF of the name, created when it has none. */
    public static Vrf addOrUpdateVrf(Device device, String vrfName, ContextEntry context) {
        Vrf vrf = device.getVrfs().computeIfAbsent(vrfName, Vrf::new);
        addTo(vrf.getContexts(), context);
        return vrf;
    }

    public static void addVrfInterface(Device device, String vrfName, String interfaceName) {
        addOrUpdateVrf(device, vrfName, null).getInterfaceNames().add(interfaceName);
    }

    /**
     * Puts the rule into the VRF (created when missing). A rule for the same prefix is kept
     * when its administrative distance is lower; of equal ones the next hops are merged.
     */
    public static Layer3Rule addOrUpdateVrfRule(Device device, String vrfName, Layer3Rule rule, ContextEntry context) {
        Vrf vrf = addOrUpdateVrf(device, vrfName, null);
        addTo(rule.getContexts(), context);
        Layer3Rule existing = vrf.getRules().get(rule.getPrefix());
        if (existing == null || rule.getAdministrativeDistance() < existing.getAdministrativeDistance()) {
            vrf.getRules().put(rule.getPrefix(), rule);
            return rule;
        }
        if (rule.getAdministrativeDistance() == existing.getAdministrativeDistance()) {
            for (NextHop hop : rule.getNextHops()) {
                boolean known = existing.getNextHops().stream().anyMatch(h ->
                        java.util.Objects.equals(h.getAddress(), hop.getAddress())
                                && java.util.Objects.equals(h.getInterfaceName(), hop.getInterfaceName()));
                if (!known) {
                    existing.getNextHops().add(hop);
                }
            }
            for (ContextEntry c : rule.getContexts()) {
                addTo(existing.getContexts(), c);
            }
        }
        return existing;
    }

    /** Builds a rule from its parts (see Layer3Rule), puts it into the VRF and returns the rule the VRF holds. */
    public static Layer3Rule addOrUpdateVrfRule(Device device, String vrfName, String prefix, String nextHop,
                                                String interfaceName, int administrativeDistance, String nextVrf,
                                                ContextEntry context) {
        return addOrUpdateVrfRule(device, vrfName,
                new Layer3Rule(prefix, nextHop, interfaceName, administrativeDistance, nextVrf), context);
    }

    // ------------------------------------------------------------------------------------------
    // ACLs and object groups

    /** Adds the ACL list to the device (a list of the same name is replaced). */
    public static void addAcl(Device device, AclList aclList, ContextEntry context) {
        addTo(aclList.getContexts(), context);
        device.getAclLists().put(aclList.getName(), aclList);
    }

    /** Appends the entries to the ACL list, or with replace puts them in place of its entries. */
    public static void addAclEntriesToAclList(Device device, List<AclEntry> entries, AclList aclList, boolean replace) {
        if (replace) {
            aclList.getEntries().clear();
        }
        aclList.getEntries().addAll(entries);
        device.getAclLists().putIfAbsent(aclList.getName(), aclList);
    }

    public static void setAllowed(AclEntry aclEntry, boolean allowed) {
        aclEntry.setAllowed(allowed);
    }

    public static void setAclAppliedTo(AclEntry aclEntry, Set<ModelKey> appliedTo) {
        aclEntry.setAppliedTo(new LinkedHashSet<>(appliedTo));
    }

    public static void setProtocolType(AclEntry aclEntry, AclProtocolType protocolType) {
        aclEntry.setProtocolType(protocolType);
    }

    public static void setSrcPortRanges(AclEntry aclEntry, Set<IdRange> ranges) {
        aclEntry.setSrcPortRanges(new LinkedHashSet<>(ranges));
    }

    public static void setDstPortRanges(AclEntry aclEntry, Set<IdRange> ranges) {
        aclEntry.setDstPortRanges(new LinkedHashSet<>(ranges));
    }

    /**
     * The entry that lets the replies of a stateful rule's traffic back: source and destination
     * (groups and ports) swapped, the rest and the contexts kept.
     */
    public static AclEntry createStatefulAclEntry(AclEntry aclEntry) {
        AclEntry reverse = new AclEntry(aclEntry);
        reverse.setSourceIpObjectGroupName(aclEntry.getDestinationIpObjectGroupName());
        reverse.setDestinationIpObjectGroupName(aclEntry.getSourceIpObjectGroupName());
        reverse.setSrcPortRanges(new LinkedHashSet<>(aclEntry.getDstPortRanges()));
        reverse.setDstPortRanges(new LinkedHashSet<>(aclEntry.getSrcPortRanges()));
        aclEntry.getContexts().forEach(c -> addTo(reverse.getContexts(), c));
        return reverse;
    }

    /**
     * Gives the entry its id in an ACL list of a device: the same device, list, match, action
     * and contexts always give the same id.
     */
    public static void computeIdForAclEntry(AclEntry aclEntry, String deviceId, String aclListName) {
        StringBuilder sb = new StringBuilder(deviceId).append('|').append(aclListName).append('|')
                .append(aclEntry.getSourceIpObjectGroupName()).append('|')
                .append(aclEntry.getDestinationIpObjectGroupName()).append('|').append(aclEntry.isAllowed())
                .append('|').append(aclEntry.getProtocolType());
        aclEntry.getSrcPortRanges().forEach(r -> sb.append("|s").append(r.getStart()).append('-').append(r.getEnd()));
        aclEntry.getDstPortRanges().forEach(r -> sb.append("|d").append(r.getStart()).append('-').append(r.getEnd()));
        aclEntry.getAppliedTo().forEach(mk -> sb.append("|a").append(mk));
        aclEntry.getContexts().forEach(c -> sb.append("|c").append(c.getModelKey()));
        aclEntry.setId(Device.generateDeterministicUuid(sb.toString()).toString());
    }

    public static void setObjectGroups(Device device, List<ObjectGroup> objectGroups) {
        device.setObjectGroups(new ArrayList<>(objectGroups));
    }

    public static void setType(ObjectGroup objectGroup, ObjectGroupType type) {
        objectGroup.setType(type);
    }

    /** Adds an address or prefix to the group. */
    public static void addIpAddress(ObjectGroup objectGroup, String ipAddress) {
        objectGroup.getIpAddresses().add(ipAddress);
    }

    /** Includes the object group of the name in the group. */
    public static void addObjectGroup(ObjectGroup objectGroup, String memberGroupName) {
        objectGroup.getObjectGroups().add(memberGroupName);
    }

    private static void addTo(List<ContextEntry> contexts, ContextEntry context) {
        if (context != null && !contexts.contains(context)) {
            contexts.add(context);
        }
    }
}
