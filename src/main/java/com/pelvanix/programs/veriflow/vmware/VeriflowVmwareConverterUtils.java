/*
 * Static helpers that turn VMware virtual networking data (ports, routes, virtual NICs, layer-2
 * networks and their gateway router interfaces) into Veriflow device model entries. Most methods
 * take a Device and add entries to it through DdmApi: interfaces, MAC and ARP table entries,
 * layer-3 rules in the "default" VRF, and ACL lists. Context model key strings are wrapped by
 * createMkContextEntry, which gives null for a null or empty key, and that null context is then
 * passed on to DdmApi unchanged. The two methods that take an IReadSession read the NIC's layer-2
 * network, then its router interfaces or virtual NICs, and skip with an error log when a lookup
 * comes back null.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.AclList;
import com.pelvanix.model.veriflow.core.ArpTableEntry;
import com.pelvanix.model.veriflow.core.ContextEntry;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.IdRange;
import com.pelvanix.model.veriflow.core.Interface;
import com.pelvanix.model.veriflow.core.Layer3Rule;
import com.pelvanix.model.veriflow.core.Link;
import com.pelvanix.model.veriflow.core.MacTableEntry;
import com.pelvanix.model.veriflow.core.Neighbor;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.veriflow.core.enums.AclListLayer;
import com.pelvanix.model.veriflow.core.enums.DeviceInterfaceType;
import com.pelvanix.model.veriflow.core.enums.LinkType;
import com.pelvanix.model.vmware.vcenter.core.VirtualNic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.vf.IsolationRange;
import com.pelvanix.programs.vf.Port;
import com.pelvanix.programs.vf.Route;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the logger is the one shared field.
 */
public final class VeriflowVmwareConverterUtils {
  private static final Logger logger = LoggerFactory.getLogger(VeriflowVmwareConverterUtils.class.getName());

  public static final String MODEL = "NSX";

  /**
   * Adds one uplink MAC entry per port: active ports as primary entries (isBackup false), then
   * standby ports as backups. Each port's context key is looked up by port name, so a port missing
   * from the map gets a null key.
   */
  protected static void addUplinkMacEntries(Device dvsDevice,
                                            String vlanPortGroupName,
                                            List<String> activePorts,
                                            List<String> standbyPorts,
                                            Map<String, String> portNameToContextMkMap) {
    activePorts.forEach(uplinkIntf -> addUplinkMacEntry(dvsDevice, vlanPortGroupName, uplinkIntf, false, portNameToContextMkMap.get(uplinkIntf)));
    standbyPorts.forEach(uplinkIntf -> addUplinkMacEntry(dvsDevice, vlanPortGroupName, uplinkIntf, true, portNameToContextMkMap.get(uplinkIntf)));
  }

  protected static void addUplinkMacEntry(Device dvsDevice,
                                          String vlanPortGroupName,
                                          String portName,
                                          boolean isBackup,
                                          String contextMk) {
    // The entry has an empty MAC address. It is told apart by its port, its backup flag and the
    // incoming port group set on the next line. Its priority is also set to -1.
    MacTableEntry macTableEntry = new MacTableEntry("", portName, -1, isBackup);
    DdmApi.setIncomingPortGroup(macTableEntry, vlanPortGroupName);
    DdmApi.setPriority(macTableEntry, -1);
    ContextEntry contextEntry = createMkContextEntry(contextMk);
    // Only a null key is logged, although an empty key also yields a null context. In both cases
    // the entry is still added, just without a context.
    if (contextMk == null) {
      logger.error("Empty context mk for uplink mac entry for port {} in device {}", portName, dvsDevice.getName());
    }
    DdmApi.addMacTableEntry(dvsDevice, macTableEntry, contextEntry);
  }

  /**
   * Turns on both in-port flags in the device details. Calling it again sets the same values.
   */
  protected static void updateInPortBehavior(Device dvsDevice) {
    DdmApi.setInPort(dvsDevice.getDetails(), true);
    DdmApi.setInPortOnPortGroup(dvsDevice.getDetails(), true);
  }

  /**
   * Adds forwarding state in the "default" VRF: a default route via the gateway, an ARP entry for
   * the gateway, an optional local MAC "consume" entry, and connected and local routes for each
   * interface IP. Every rule except the ARP entry carries the context built from contextMk.
   */
  protected static void updateDefaultRoutingAndConsumeBehavior(Device device,
                                                               String defaultGatewayIpAddress,
                                                               String defaultGatewayMacAddress,
                                                               String intfName,
                                                               int intfVlanId,
                                                               String intfIpAddress,
                                                               List<String> secondaryIps,
                                                               String intfMacAddress,
                                                               boolean forceL2Foward,
                                                               boolean addL2Consume,
                                                               String contextMk
  ) throws Exception {
    // Note: Forwarding behavior
    ContextEntry contextEntry = createMkContextEntry(contextMk);
    if (!StringUtils.isEmpty(defaultGatewayIpAddress)) {
      Layer3Rule layer3Rule = new Layer3Rule("0.0.0.0/0", defaultGatewayIpAddress, intfName, 0, null);
      DdmApi.addOrUpdateVrfRule(device, "default", layer3Rule, contextEntry);
      // The next hops get the same context as the rule itself.
      layer3Rule.getNextHops().forEach(hop -> DdmApi.addContext(hop, contextEntry));
    }
    // This is checked on its own, separately from the gateway IP check above. The ARP entry is
    // added with a null context, unlike the routes.
    if (!StringUtils.isEmpty(defaultGatewayMacAddress)) {
      ArpTableEntry arpTableEntry = new ArpTableEntry(defaultGatewayIpAddress, defaultGatewayMacAddress, intfName, intfVlanId, false, false,
          null, null, 0, "default");
      DdmApi.setForceL2Forward(arpTableEntry, forceL2Foward);
      DdmApi.addArpTableEntry(device, arpTableEntry, null);
    }
    // Note: ConsumeBehaviour
    if (addL2Consume) {
      // The "local" port marks the interface's own MAC as consumed by the device, on the interface
      // VLAN.
      MacTableEntry macTableEntry = new MacTableEntry(intfMacAddress, "local", intfVlanId);
      DdmApi.addMacTableEntry(device, macTableEntry, contextEntry);
    }
    // A set merges the primary IP and the secondary IPs. An address listed twice produces one set
    // of rules, and the order of iteration is not defined.
    Set<String> allInterfaceIps = new HashSet<>();
    if (intfIpAddress != null) {
      allInterfaceIps.add(intfIpAddress);
    }

    if (secondaryIps != null) {
      allInterfaceIps.addAll(secondaryIps);
    }

    for (String intfIp : allInterfaceIps) {
      // Note: add route on VRF for the subnet
      String subnet = Util.maskedPrefix(intfIp);
      // The connected subnet route is added only when Util.maskedPrefix returns a subnet and the
      // address is not an exact-match prefix.
      if (subnet != null && !Util.prefixIsExactMatch(intfIp)) {
        Layer3Rule layer3Rule = DdmApi.addOrUpdateVrfRule(device, "default", subnet,
            "connected", intfName, 0, null, contextEntry);
        layer3Rule.getNextHops().forEach(hop -> DdmApi.addContext(hop, contextEntry));
      }

      // Note: Only add VRF route for the IP of the interface
      Layer3Rule layer3Rule = new Layer3Rule(Util.cidrPrefixToAddressAndMask(intfIp)[0], "local", null, 0, null);
      DdmApi.addOrUpdateVrfRule(device, "default", layer3Rule, contextEntry);
      layer3Rule.getNextHops().forEach(hop -> DdmApi.addContext(hop, contextEntry));
    }
  }

  /**
   * Adds a named interface to the device and puts it in the "default" VRF. It then fills in port
   * group, id, virtual flag, secondary addresses, neighbor and next-hop ids, and LAG membership. A
   * non-empty member name set makes the interface a LAG with one physical member link.
   */
  protected static Interface createInterface(Device device,
                                             String portModelKey,
                                             String portName,
                                             String macAddress,
                                             String primaryIpAddress,
                                             List<String> secondaryIpAddresses,
                                             boolean linkUp,
                                             boolean isTrunk,
                                             int nativeVlan,
                                             List<IdRange> vlanRanges,
                                             String portGroupName,
                                             Neighbor neighbor,
                                             String nextHopDeviceId,
                                             String nextHopInterfaceId,
                                             boolean virtual,
                                             Set<String> lagMemberIntfNames,
                                             String parentLagIntfName,
                                             String contextModelKey
  ) throws Exception {
    boolean isLagIntf = NullOrEmpty.isFalse(lagMemberIntfNames);
    // linkUp is passed for two arguments, and VLAN ranges are passed only for trunk ports. The
    // primary IP is normalised first.
    Interface intf = DdmApi.addInterface(device, portName, macAddress, Util.normalizePrefix(primaryIpAddress),
        linkUp, linkUp,
        -1,
        isTrunk,
        nativeVlan,
        isTrunk ? vlanRanges : null,
        -1L,
        null,
        isLagIntf ? DeviceInterfaceType.DIT_LAG : DeviceInterfaceType.DIT_ETHERNET,
        createMkContextEntry(contextModelKey));
    DdmApi.setPortGroup(intf, portGroupName);
    DdmApi.setId(intf, portModelKey);
    DdmApi.setVirtual(intf.getDetails(), virtual);

    // The interface is added to the "default" VRF every time this method runs, with no conditions.
    DdmApi.addVrfInterface(device, "default", portName);

    if (secondaryIpAddresses != null && !secondaryIpAddresses.isEmpty()) {
      ObjectMapper mapper = new ObjectMapper();
      DdmApi.setNetworkAddresses(intf, mapper.writeValueAsString(secondaryIpAddresses));
    }

    if (neighbor != null)
      DdmApi.setLinkNextHop(intf, neighbor);

    // Both next-hop ids are written on the interface's first link. trimToNull turns a
    // whitespace-only id into null.
    if (nextHopDeviceId != null)
      DdmApi.setNextHopDeviceId(intf.getFirstLink(), StringUtils.trimToNull(nextHopDeviceId));

    if (nextHopInterfaceId != null)
      DdmApi.setNextHopInterfaceId(intf.getFirstLink(), StringUtils.trimToNull(nextHopInterfaceId));

    if (parentLagIntfName != null) {
      DdmApi.setGroupInterfaceName(intf, parentLagIntfName);
    }

    // One physical link lists every member interface name. Link ids are updated only after that
    // link has been attached to the interface.
    if (isLagIntf) {
      Link memberLink = new Link(0,
          0,
          null,
          null,
          null,
          LinkType.LT_PHYSICAL,
          null);
      lagMemberIntfNames.forEach(memberIntfName -> DdmApi.addOrUpdateLocalInterfaceName(memberLink, memberIntfName));
      DdmApi.addLink(intf, memberLink);
      DdmApi.updateLinkIds(intf);
    }
    return intf;
  }

  /**
   * Overlay ids get bit 24 (0x1000000, or 16777216) ORed in. For example, 100 becomes 16777316,
   * while a non-overlay 100 stays 100. An id that already has that bit set is left unchanged.
   */
  protected static int createIsolationId(int originalIsolationId, boolean overlay) {
    return overlay ? (originalIsolationId | 0x1000000) : originalIsolationId;
  }

  /**
   * Turns every network IP of every route value into a "default" VRF rule. The next hop is the
   * route's next-hop IP or "connected", and the interface name is used when one is present. The
   * rule name is the address plus "/" plus the prefix length, so prefix length 16 gives
   * "<address>/16".
   */
  protected static void addRoutes(Device device, final List<Route> routes) {
    for (final Route route : routes) {
      final String nextHop;
      if (route.getRouteKey().hasNextHopIp()) {
        nextHop = IpAddressUtils.intToIp(route.getRouteKey().getNextHopIp());
      } else {
        nextHop = "connected";
      }

      final String intfName = route.getRouteKey().hasInterfaceName() ? route.getRouteKey().getInterfaceName() : null;
      // An unknown interface name is only logged. The rule is still added with that name.
      if (intfName != null && device.findInterfaceByName(intfName) == null) {
        logger.error("[{}] Unknown route intf name '{}'", device.getName(), intfName);
      }
      for (final Route.RouteValue routeValue : route.getRouteValuesList()) {
        final Route.Networks networks = routeValue.getNetwork();
        final String prefix = Integer.toString(networks.getPrefixLength());
        for (final Route.RouteIp routeIp : networks.getIpList()) {
          final String networkAddr = IpAddressUtils.intToIp(routeIp.getIp());
          final Layer3Rule layer3Rule = new Layer3Rule(networkAddr + "/" + prefix, nextHop, intfName,
              0, null);
          // The rule is added without a context. A model-key context is attached afterwards, to
          // the rule and to its next hops, only when the route IP carries one.
          DdmApi.addOrUpdateVrfRule(device, "default", layer3Rule, null);
          if (routeIp.hasContextModelKey()) {
            final ContextEntry mkContext = createMkContextEntry(routeIp.getContextModelKey());
            DdmApi.addContext(layer3Rule, mkContext);
            layer3Rule.getNextHops().forEach(hop -> DdmApi.addContext(hop, mkContext));
          }
        }
      }
    }
  }

  /**
   * The logical switch model key is used in preference to its name.
   */
  protected static String getPortGroupName(Port port) {
    return port.hasLogicalSwitchModelKey() ? port.getLogicalSwitchModelKey() : port.getLogicalSwitchName();
  }

  /**
   * Returns the MAC of the first gateway router interface, on the NIC's layer-2 network, whose
   * IPv4 addresses include the gateway IP. It returns null when the NIC has no layer-2 reference,
   * the network is not found, or no interface matches.
   */
  protected static String getDefaultGatewayMacAddress(@Nonnull IReadSession session, @Nonnull VirtualNic nic, @Nonnull String gatewayIpAddress) throws Exception {

    logger.info("Trying to get gateway mac for nic {}, gateway ip {}", nic.getModelKey(), gatewayIpAddress);

    if (nic.getLayer2Network() == null) {
      logger.error("L2 not set in nic {}", nic.getModelKey());
      return null;
    }

    Layer2Network layer2Network = session.<Layer2Network>get(nic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
    if (layer2Network == null) {
      logger.error("No l2 found for nic {}", nic.getModelKey());
      return null;
    }
    for (Reference riRef : layer2Network.getGatewayRouterNetworkInterfaces()) {
      // object type 16: router interface
      if (riRef.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE) {
        RouterInterface ri = session.<RouterInterface>get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        if (ri != null) {
          // The match compares against IpAddress.getIpAddress, so the caller's gateway string has
          // to be in that same form.
          Set<String> ips = (Set<String>) ri.getIPv4Addresses().stream().map(IpAddress::getIpAddress).collect(Collectors.toSet());
          if (ips.contains(gatewayIpAddress)) {
            logger.info("Found gateway interface mk {} for gateway ip {}, mac address [{}]", ri.getModelKey(), gatewayIpAddress, ri.getPhysicalAddress());
            return ri.getPhysicalAddress();
          }
        }
      }
    }
    return null;
  }

  /**
   * Joins with a dash, so ("vm1", "host1") gives "vm1-host1".
   */
  protected static String buildName(String entityName, String hostName) {
    return String.format("%s-%s", entityName, hostName);
  }

  /**
   * A single id becomes a range whose start equals its end. A non-numeric id throws
   * NumberFormatException.
   */
  public static IsolationRange getIsolationRange(String id) {
    return getIsolationRange(Integer.parseInt(id), Integer.parseInt(id));
  }

  public static IsolationRange getIsolationRange(int start, int end) {
    return IsolationRange.newBuilder().setStart(start).setEnd(end).build();
  }

  /**
   * For every other virtual NIC on the same layer-2 network, adds one ARP entry per IPv4 address
   * of that NIC. Each entry maps the address to that NIC's MAC and sits on the current NIC's
   * interface, with VLAN 0, in the "default" VRF.
   */
  public static void addArpEntriesForVMsOnSameL2(IReadSession session, Vnic currentNic, Device device) throws Exception {
    logger.info("Setting Arp entries for other nics on same l2 for nic {}", currentNic.getModelKey());

    if (currentNic.getLayer2Network() == null) {
      logger.error("L2 not set in nic {}", currentNic.getModelKey());
      return;
    }

    Layer2Network layer2Network = session.<Layer2Network>get(currentNic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

    if (layer2Network == null) {
      logger.error("No l2 found for nic {}", currentNic.getModelKey());
      return;
    }

    // A backing network with a non-empty network id is required before any entries are added.
    if (layer2Network.getBackingNetwork() == null || NullOrEmpty.isTrue(layer2Network.getBackingNetwork().getNetworkId())) {
      logger.error("Backing network not set for l2 network {}", layer2Network.getModelKey());
      return;
    }

    for (Reference vnicReference : layer2Network.getVirtualNics()) {
      // The current NIC is skipped by comparing model keys.
      if (vnicReference.getModelKey().equals(currentNic.getModelKey())) {
        continue;
      }

      NumberedNetworkInterface nic = session.<NumberedNetworkInterface>get(vnicReference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if (nic == null) {
        logger.error("Cannot find NIC with MK: {} in L2 Network: {}", vnicReference.getModelKey().getKey(),
            layer2Network.getModelKey().getKey());
        continue;
      }

      List<IpAddress> ipAddressesRaw = new ArrayList<>(nic.getIPv4Addresses());
      // Duplicate addresses collapse in the set, so each address gets at most one entry.
      final Set<String> ipAddresses = ipAddressesRaw.stream().map(IpAddress::getIpAddress).collect(Collectors.toSet());
      String macAddress = nic.getPhysicalAddress();
      for (String ipAddress : ipAddresses) {
        // A NIC with no physical address adds no entries at all.
        if (macAddress != null) {
          ArpTableEntry arpTableEntry = new ArpTableEntry(ipAddress, Util.convertMacAddress(macAddress), currentNic.getInterfaceName(), 0,
              false, false, null, null, 0, "default");
          DdmApi.addArpTableEntry(device, arpTableEntry, null);
          logger.info("Added ARP table entry with IP {} and MAC {} to nic {}",
              arpTableEntry.getNetworkAddress(), arpTableEntry.getHardwareAddress(), currentNic.getModelKey().getKey());
        }
      }
    }
  }

  public static Pair<String, List<String>> getNetworkAddresses(Set<IpV4Address> addresses) {
    if (addresses == null || addresses.isEmpty()) {
      return null;
    }

    // Copying into a list lets the sort run without touching the caller's set. A single address
    // gives an empty secondary list.
    List<IpAddress> localAddresses = new ArrayList<>(addresses);
    localAddresses.sort(Comparator.comparing(IpAddress::getCidr));
    List<String> secondaryIps = new ArrayList<>();
    String primaryIp = localAddresses.get(0).getCidr();
    for (int j = 1; j < localAddresses.size(); j++) {
      secondaryIps.add(localAddresses.get(j).getCidr());
    }
    return Pair.of(primaryIp, secondaryIps);
  }


  public static String getVspName(String vmName, Vnic vnic, boolean isConnectedToMpNode) {
    if (isConnectedToMpNode) {
      // The VM id is the right-hand element of the pair derived from the VM's object GUID.
      String vmId = VfConfigStoreUtils.getManagerVendorIdPair(vnic.getVirtualMachine().getObjectGuid()).getRight();
      return "connected-to-" + vmId + "-" + vnic.getInterfaceName();
    } else {
      String vnicName = vnic.getInterfaceName();
      if (vnic.getIpAddresses().size() == 1) {
        vnicName = vnic.getIPv4Address().getIpAddress();
      } else if (vnic.getIpAddresses().size() > 1) {
        List<String> vnicCidrs = vnic.getIPv4Addresses().stream().sorted(Comparator.comparing(IpAddress::getCidr)).map(IpAddress::getIpAddress)
            .collect(Collectors.toList());
        vnicName = String.join("-", vnicCidrs);
      }
      return vmName + "-" + vnicName;
    }
  }

  /**
   * For each direction that has a rule table id, builds an IP-layer ACL list from that id. The
   * interface references the list by name, and the list is added to the device. A port with both
   * ids gets two lists.
   */
  public static void createInterfaceAcls(Device device, Interface intf, Port port) {
    if (port.hasInboundAclRuleTableId()) {
      AclList aclList = new AclList("", AclListLayer.IP, port.getInboundAclRuleTableId());
      DdmApi.setInboundAcls(intf, Lists.newArrayList(aclList.getName()));
      DdmApi.addAcl(device, aclList, null);
    }
    if (port.hasOutboundAclRuleTableId()) {
      AclList aclList = new AclList("", AclListLayer.IP, port.getOutboundAclRuleTableId());
      DdmApi.setOutboundAcls(intf, Lists.newArrayList(aclList.getName()));
      DdmApi.addAcl(device, aclList, null);
    }
  }

  /**
   * A null or empty key gives a null context, which callers in this class hand straight to DdmApi.
   */
  public static ContextEntry createMkContextEntry(String modelKey) {
    return StringUtils.isNotEmpty(modelKey) ? new ContextEntry(new ModelKey(modelKey)) : null;
  }
}
