/*
 * Builds GUID strings for managers and for the inventory members they report. The builder is
 * chosen by manager type, then by member type, and for some branches by the inventory type string.
 * createManagerGuid handles a manager on its own. createGuidForInventory handles a member and
 * returns the GUID together with a member type, which the L3 switch branches may change after
 * classifying the interface. The private helpers read the entity type out of the inventory type
 * string, build Cisco-style and Force10-style entity ids, and classify ports as routed or
 * port-channel. All methods are static and share no state.
 */
package com.pelvanix.programs.utils;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cloud.CloudUtils;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.hybridity.vmware.hcx.HcxGuidCreator;
import com.pelvanix.model.juniper.utils.JuniperInterfaceMapperHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.programs.store.cisco.aci.BaseACIStoreConfigProgram;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuidCreator {

  private static final Logger logger = LoggerFactory.getLogger(GuidCreator.class);

  /**
   * The four firewall-manager types pass the id as both parts of a GenericGuid. ACI wraps the id
   * in brackets, so "apic1" becomes "[apic1]". NSX Policy and VeloCloud use their own builders. A
   * null managerType throws NullPointerException from the enum switch.
   */
  public static String createManagerGuid(String managerId, ObjectType managerType) {
    String guid = null;
    switch (managerType) {
      case PAN_MANAGER:
      case CHECKPOINT_MANAGER:
      case CHECKPOINT_MDS_MANAGER:
      case FORTINET_MANAGER:
        guid = new GenericGuid(managerId, managerId).getGuid();
        break;
      case ACI_MANAGER:
        guid = String.format("[%s]", managerId);
        break;
      case NSX_POLICY_MANAGER:
        guid = new PolicyManagerGuidCreator().getNSXPolicyManagerGuid(managerId);
        break;
      case VELOCLOUD_MANAGER:
        guid = GuidUtils.getVeloCloudEntityGuid(managerId, managerId, ObjectType.VELOCLOUD_MANAGER);
        break;
      default:
        // Any other manager type, including VC_MANAGER, NSXT_MANAGER and AWS_MANAGER, returns
        // managerId unchanged.
        guid = managerId;
        break;
    }
    return guid;
  }

  /**
   * inventoryType is read only by the UCS and L3 switch branches. accountId is read only by
   * AWS_MANAGER, AWS_VPC and the PKS/Kubernetes branches. Any combination that leaves guid null
   * ends in the RuntimeException after the switch. The returned member type is the input unless an
   * L3 switch branch reassigns it.
   */
  public static Pair<String, ObjectType> createGuidForInventory(
      ObjectType memberType,
      String memberId,
      ObjectType managerType,
      String accountId,
      String managerId,
      String inventoryType) {
    String guid = null;
    switch (managerType) {
      case PAN_MANAGER:
        switch (memberType) {
          // PAN logical routers pass managerId twice, once raw and once through
          // GenericGuid.sanitize, followed by the router id.
          case LOGICAL_ROUTER:
            guid =
                RouterGuidUtils.getLogicalRouterGuid(
                    managerId, GenericGuid.sanitize(managerId), memberId);
            break;
          default:
            guid = new GenericGuid(memberId, managerId).getGuid();
            break;
        }
        break;
      case CHECKPOINT_MANAGER:
      case CHECKPOINT_MDS_MANAGER:
      case FORTINET_MANAGER:
        guid = new GenericGuid(memberId, managerId).getGuid();
        break;
      case ACI_MANAGER:
        switch (memberType) {
          // ACI switch ports and port channels first turn memberId into a port or port-channel id
          // with the ACI store helpers. Only then is it combined with managerId.
          case SWITCH_PORT:
            guid =
                new GenericGuid(BaseACIStoreConfigProgram.getSwitchPortId(memberId), managerId)
                    .getGuid();
            break;
          case BUNDLED_SWITCH_PORT:
            guid =
                new GenericGuid(BaseACIStoreConfigProgram.getPortChannelId(memberId), managerId)
                    .getGuid();
            break;
          default:
            guid = new GenericGuid(memberId, managerId).getGuid();
            break;
        }
        break;
      case NSX_POLICY_MANAGER:
        guid = new PolicyManagerGuidCreator().createGuid(memberType, managerId, memberId);
        break;
      case VELOCLOUD_MANAGER:
        guid = GuidUtils.getVeloCloudEntityGuid(memberId, managerId, memberType);
        break;
      case VC_MANAGER:
        switch (memberType) {
          case DVPG:
            guid = VMwareModelUtils.getDVPGPortKeyGuid(memberId, managerId);
            break;
          case VMWARE_STANDARD_NETWORK:
            guid = VMwareModelUtils.getVmwareStandardNetworkGuid(memberId, managerId);
            break;
          default:
            guid = VMwareModelUtils.getObjectGuid(memberId, managerId);
            break;
        }
        break;
      case NSXT_MANAGER:
        guid = NSXTGuidCreator.createGuid(memberType, memberId, managerId);
        break;
      case NSX_MANAGER:
        guid = VMwareModelUtils.getObjectGuid(memberId, managerId);
        break;
      case AWS_MANAGER:
        guid = AWSUtils.getAWSEntityGuid(accountId, memberType, memberId);
        break;
      case AWS_VPC:
        // VPC members are keyed by accountId, not managerId.
        guid = new GenericGuid(memberId, accountId).getGuid();
        break;
      // Only five UCS member types are handled; any other leaves guid null and throws. The true
      // flag makes getCiscoEntityGuid reduce managerId to a hostname with
      // CommonUtils.extractHostname.
      case UCS_MANAGER:
        switch (memberType) {
          case SWITCH_PORT:
          case CISCO_UCS_CHASSIS:
          case CISCO_SERVER_DEVICE:
          case CISCO_FEX:
            guid =
                getCiscoEntityGuid(extractEntityType(inventoryType), memberId, managerId, true);
            break;
          case BUNDLED_SWITCH_PORT:
            // These four port-group port-channel inventories use memberId directly as the object
            // path under the full managerId. Any other bundled-port inventory goes through the
            // entity-type path with the hostname.
            boolean pgInventory =
                "com.pelvanix.model.cisco.ucs.fabricEp/fabricLanCloud/fabricEthLan/fabricEthLanPc.inventory"
                    .equals(inventoryType)
                    || "com.pelvanix.model.cisco.ucs.topSystem/equipmentChassis/equipmentIOCard/portGroup/etherSwitchIntFIoPc.inventory"
                        .equals(inventoryType)
                    || "com.pelvanix.model.cisco.ucs.fabricEp/fabricDceSrv/fabricDceSwSrv/fabricDceSwSrvPc.inventory"
                        .equals(inventoryType)
                    || "com.pelvanix.model.cisco.ucs.topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIoPc.inventory"
                        .equals(inventoryType);
            if (pgInventory) {
              guid = CiscoUtils.getObjectGuid(managerId, memberId);
            } else {
              guid =
                  getCiscoEntityGuid(extractEntityType(inventoryType), memberId, managerId, true);
            }
            break;
          case CISCO_FABRICINTERCONNECT_DEVICE:
            // A fabric interconnect's GUID is built from an ancestor DN of memberId, found with
            // depth argument 1, rather than from memberId itself.
            String deviceDn = CiscoUtils.getUCSAncestorDn(memberId, 1);
            guid = CiscoUtils.getObjectGuid(managerId, deviceDn);
            break;
        }
        break;
      case L3SWITCH_MANAGER:
        switch (memberType) {
          case LOGICAL_ROUTER:
            // VRF inventories use the two-argument router GUID. Other logical routers pass
            // managerId as both the manager and the second argument.
            if ("com.pelvanix.model.genericdevice.RoutingVRF.inventory".equals(inventoryType)) {
              guid = RouterGuidUtils.getLogicalRouterGuid(managerId, memberId);
            } else {
              guid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId, memberId);
            }
            break;
          case SWITCH_PORT:
            // These three flags choose how the GUID is built. If none matches, guid stays null,
            // and the exception is thrown after the switch even though isPortChannel still runs.
            boolean spInventory =
                "com.pelvanix.model.arista.eosswitch.EthernetInterfaceSwitchPort.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.brocade.vdx.EthernetInterfaceSwitchPort.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.cisco.catalyst4500.EthernetInterfaceSwitchPort.inventory"
                        .equals(inventoryType)
                    || "com.pelvanix.model.dell.powerconnect.EthernetInterfaceSwitchPort.inventory"
                        .equals(inventoryType);
            boolean ethInventory =
                "com.pelvanix.model.arista.eosswitch.EthernetInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.brocade.vdx.EthernetInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.cisco.catalyst4500.MgmtInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.cisco.catalyst4500.EthernetInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.cisco.n5k.EthernetInterface.inventory".equals(inventoryType)
                    || "com.pelvanix.model.juniper.exswitch.EthernetInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.genericdevice.EthernetInterface.inventory".equals(
                        inventoryType);
            boolean portChannelInventory =
                "com.pelvanix.model.genericdevice.PortChannel.inventory".equals(inventoryType);
            if (spInventory) {
              // Switchport inventories convert memberId into a Catalyst port entity id before
              // building the object GUID.
              final String portId = CiscoUtils.getCiscoCatalystPortEntityId(memberId);
              guid = CiscoUtils.getObjectGuid(managerId, portId);
            } else if (ethInventory) {
              guid = getCiscoEntityGuid(extractEntityType(inventoryType), memberId, managerId);
            } else if (portChannelInventory) {
              // Generic port channels borrow the entity type of the generic EthernetInterface
              // inventory ("EthernetInterface"), so they get the same GUID form as Ethernet
              // interfaces.
              guid =
                  getCiscoEntityGuid(
                      extractEntityType("com.pelvanix.model.genericdevice.EthernetInterface.inventory"),
                      memberId,
                      managerId);
            }
            // This decides only the returned member type, not the GUID. Juniper inventories use
            // the Juniper port-channel check and every other inventory uses the Cisco check.
            final boolean portChannel = isPortChannel(inventoryType, memberId);
            if (portChannel) {
              memberType = ObjectType.BUNDLED_SWITCH_PORT;
            }
            break;
          case CISCO_L3SWITCH_DEVICE:
            // Hostname inventories key the device by memberId. Otherwise the device GUID depends
            // on managerId alone.
            if ("com.pelvanix.model.genericdevice.Hostname.inventory".equals(inventoryType)) {
              guid = new GenericGuid(memberId, managerId).getGuid();
            } else {
              guid = CiscoUtils.getL3SwitchDeviceObjectGuid(managerId);
            }
            break;
          case CISCO_VIRTUAL_SWITCH_DOMAIN:
            // One virtual switch domain per manager: only managerId is used.
            guid = CiscoUtils.getVirtualSwitchDomainId(managerId);
            break;
          case ROUTER_INTERFACE:
            // The generic RouterInterface inventory is compared case-insensitively. All the others
            // must match exactly.
            boolean riInventory =
                "com.pelvanix.model.brocade.vdx.RouterInterface.inventory".equals(inventoryType)
                    || "com.pelvanix.model.arista.eosswitch.RouterInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.cisco.catalyst4500.VlanInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.dell.powerconnect.RouterInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.juniper.exswitch.RouterInterface.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.genericdevice.RouterInterface.inventory"
                        .equalsIgnoreCase(inventoryType);
            // The flag is reused here for the "WithIP" Ethernet inventories, which may be routed
            // ports or plain switch ports.
            ethInventory =
                "com.pelvanix.model.arista.eosswitch.EthernetInterfaceWithIP.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.cisco.catalyst4500.EthernetInterfaceWithIP.inventory"
                        .equals(inventoryType)
                    || "com.pelvanix.model.cisco.n5k.EthernetInterfaceWithIP.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.juniper.exswitch.EthernetInterfaceWithIP.inventory".equals(
                        inventoryType)
                    || "com.pelvanix.model.force10.s6k.InterfacesWithIP.inventory".equals(
                        inventoryType);
            boolean f10EthInventory =
                "com.pelvanix.model.force10.mxl10.Interfaces.inventory".equals(inventoryType)
                    || "com.pelvanix.model.force10.s6k.Interfaces.inventory".equals(inventoryType);
            if (riInventory) {
              guid = getCiscoEntityGuid(extractEntityType(inventoryType), memberId, managerId);
            } else if ("com.pelvanix.model.cisco.n5k.VlanInterface.inventory".equals(inventoryType)) {
              final String bridgedVlanIfName =
                  VlanBridgingService.getBridgedVlanInterfaceName(memberId, managerId);
              guid = CiscoUtils.getObjectGuid(managerId, bridgedVlanIfName);
            } else if (ethInventory) {
              // Example: "com.pelvanix.model.cisco.n5k.EthernetInterfaceWithIP.inventory" yields
              // "EthernetInterfaceWithIP", which becomes "EthernetInterface". The s6k
              // "InterfacesWithIP" becomes "Interfaces".
              final String entityType = extractEntityType(inventoryType).replace("WithIP", "");
              // Routed ports keep ROUTER_INTERFACE and take a routed-port GUID built from a
              // possibly rewritten memberId. Non-routed members are relabelled SWITCH_PORT or
              // BUNDLED_SWITCH_PORT.
              if (isRoutedPort(inventoryType, entityType, memberId)) {
                guid = CiscoUtils.getRoutedPortGuid(managerId, modifyMemberId(inventoryType, memberId));
                logger.info("Got routed port {}", guid);
              } else {
                guid = getCiscoEntityGuid(entityType, memberId, managerId);
                final boolean portChannel1 = isPortChannel(inventoryType, memberId);
                memberType = portChannel1 ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT;
              }
            } else if (f10EthInventory) {
              // A null or blank memberId leaves guid null, so the method throws. An unrecognized
              // interface word gives a null type; guid then becomes "" rather than null, and no
              // exception follows.
              if (memberId != null && !memberId.trim().isEmpty()) {
                Pair<String, ObjectType> ethDetails =
                    GuidCreator.extractF10EthDetails(memberId, managerId);
                guid = ethDetails.getRight() != null ? ethDetails.getLeft() : "";
                memberType = ethDetails.getRight();
              }
            }
            break;
          default:
            // Other L3 switch member types fall back to a GenericGuid of memberId under managerId.
            guid = new GenericGuid(memberId, managerId).getGuid();
            break;
        }
        break;
      case HP_VIRTUALCONNECT_MANAGER:
        // Declared once in the outer switch body so the HP OneView case below can assign it too.
        String[] memberParts;
        switch (memberType) {
          case HP_CHASSIS:
            guid = CiscoUtils.getObjectGuid(managerId, memberId);
            break;
          case HP_INTERCONNECT:
            // memberId must look like "a:b". Only the first two parts are used, and with no colon
            // memberParts[1] throws ArrayIndexOutOfBoundsException.
            memberParts = memberId.split(":");
            guid = CiscoUtils.getHPVCInterconnectGuid(managerId, memberParts[0], memberParts[1]);
            break;
          case HP_SERVER_DEVICE:
            memberParts = memberId.split(":");
            guid = CiscoUtils.getHPVCServerGuid(managerId, memberParts[0], memberParts[1]);
            break;
        }
        break;
      // Same mapping as the Virtual Connect manager, including the "a:b" split for interconnects
      // and servers.
      case HP_ONEVIEW_MANAGER:
        switch (memberType) {
          case HP_CHASSIS:
            guid = CiscoUtils.getObjectGuid(managerId, memberId);
            break;
          case HP_INTERCONNECT:
            memberParts = memberId.split(":");
            guid = CiscoUtils.getHPVCInterconnectGuid(managerId, memberParts[0], memberParts[1]);
            break;
          case HP_SERVER_DEVICE:
            memberParts = memberId.split(":");
            guid = CiscoUtils.getHPVCServerGuid(managerId, memberParts[0], memberParts[1]);
            break;
        }
        break;
      // Under a chassis manager, all three member types use memberId directly as the object path.
      case HP_CHASSIS_MANAGER:
        switch (memberType) {
          case HP_CHASSIS:
            guid = CiscoUtils.getObjectGuid(managerId, memberId);
            break;
          case HP_INTERCONNECT:
            guid = CiscoUtils.getObjectGuid(managerId, memberId);
            break;
          case HP_SERVER_DEVICE:
            guid = CiscoUtils.getObjectGuid(managerId, memberId);
            break;
        }
        break;
      case PKS_CLUSTER:
      case KUBERNETES_CLUSTER:
        // PKS and Kubernetes members are keyed by accountId, not managerId.
        guid = VMwareModelUtils.getObjectGuid(memberId, accountId);
        break;
      case NSX_ALB_CLUSTER:
      case LB_MANAGER:
        guid = new GenericGuid(memberId, managerId).getGuid();
        break;
      case SNOW_MANAGER:
        guid = new GenericGuid(memberId, managerId).getGuid();
        break;
      case AZURE_SUBSCRIPTION:
        // Azure GUIDs depend only on member type and id; neither accountId nor managerId is
        // passed.
        CloudUtils cloudUtils = new CloudUtils();
        guid = cloudUtils.getAzureEntityGuid(memberType, memberId);
        break;
      case HCX_MANAGER:
        guid = new HcxGuidCreator().getGuid(memberType, managerId, memberId);
        break;
    }
    // Reached with null for unmatched manager types, unmatched nested member types, L3 branches
    // where no inventory pattern matched, or a builder that returned null.
    if (guid == null)
      throw new RuntimeException(
          String.format(
              "Can't create guid for %s:%s:%s:%s",
              memberType, memberId, managerType, managerId));
    return Pair.of(guid, memberType);
  }

  /**
   * Defaults extractHostFromMgr to false, so the full managerId is kept as the manager part.
   */
  private static String getCiscoEntityGuid(
      final String entityType, final String memberId, final String managerId) {
    return getCiscoEntityGuid(entityType, memberId, managerId, false);
  }

  private static String getCiscoEntityGuid(
      final String entityType,
      final String memberId,
      final String managerId,
      final boolean extractHostFromMgr) {
    // The entity id joins entity type and member id through CiscoUtils. The manager part is
    // reduced to a hostname only when the flag is set.
    final String entityId = CiscoUtils.getEntityId(entityType, memberId);
    return CiscoUtils.getObjectGuid(
        extractHostFromMgr ? CommonUtils.extractHostname(managerId) : managerId, entityId);
  }

  /**
   * Returns the second-to-last dot-separated field, e.g.
   * "com.pelvanix.model.cisco.n5k.EthernetInterface.inventory" gives "EthernetInterface". A value
   * without any dot throws ArrayIndexOutOfBoundsException, and null throws NullPointerException.
   */
  private static String extractEntityType(final String inventoryType) {
    final String[] fields = inventoryType.split("\\."); // inventory
    return fields[fields.length - 2];
  }

  /**
   * Splits memberId on single spaces, and the first word, compared case-insensitively, selects the
   * member type. "TenGigabitEthernet 1/1" gives SWITCH_PORT with entity type "TenGigabitEthernet".
   * "Vlan 10" gives ROUTER_INTERFACE with entity type "VlanInterface". An unrecognized word leaves
   * the type null, but a GUID is still built using that word.
   */
  private static Pair<String, ObjectType> extractF10EthDetails(String memberId, String managerId) {
    String[] fields = memberId.split(" ");
    String entityType = fields[0];
    ObjectType memberType = null;
    if (fields[0].equalsIgnoreCase("GigabitEthernet")
        || fields[0].equalsIgnoreCase("TenGigabitEthernet")
        || fields[0].equalsIgnoreCase("ManagementEthernet")
        || fields[0].equalsIgnoreCase("twentyFiveGigE")
        || fields[0].equalsIgnoreCase("fiftyGigE")
        || fields[0].equalsIgnoreCase("hundredGigE")
        || fields[0].equalsIgnoreCase("fortyGigE")) {
      memberType = ObjectType.SWITCH_PORT;
    } else if (fields[0].equalsIgnoreCase("Port-channel")) {
      memberType = ObjectType.BUNDLED_SWITCH_PORT;
    } else if (fields[0].equalsIgnoreCase("Vlan")) {
      entityType = "VlanInterface";
      memberType = ObjectType.ROUTER_INTERFACE;
    }
    // The whole memberId, not only the part after the first word, goes into the Force10 entity id.
    String entityId = CiscoUtils.getForce10EntityId(entityType, memberId);
    String guid = CiscoUtils.getObjectGuid(managerId, entityId);

    return Pair.of(guid, memberType);
  }

  /**
   * Every inventory type the caller's "WithIP" flag accepts has a case here, so the throw covers
   * only other callers. N5K members count as routed if CiscoUtils classes them as an Ethernet
   * channel port, a port-channel port or a management interface. The other vendors defer to
   * CiscoUtils.isValidRoutedPort.
   */
  private static boolean isRoutedPort(
      final String inventoryType, final String entityType, final String memberId) {
    // find if routed ports or not
    switch (inventoryType) {
      case "com.pelvanix.model.arista.eosswitch.EthernetInterfaceWithIP.inventory":
      case "com.pelvanix.model.brocade.vdx.EthernetInterfaceWithIP.inventory":
      case "com.pelvanix.model.cisco.catalyst4500.EthernetInterfaceWithIP.inventory":
      case "com.pelvanix.model.juniper.exswitch.EthernetInterfaceWithIP.inventory":
      case "com.pelvanix.model.force10.s6k.InterfacesWithIP.inventory":
        return CiscoUtils.isValidRoutedPort(memberId);
      case "com.pelvanix.model.cisco.n5k.EthernetInterfaceWithIP.inventory":
        return CiscoUtils.isCiscoEthChannelPort(memberId)
            || CiscoUtils.isCiscoPortChannelPort(memberId)
            || CiscoUtils.isMgmtInterface(memberId);
      default:
        {
          throw new IllegalStateException(
              "Unhandled inventoryType in isRoutedPort: " + inventoryType);
        }
    }
  }

  /**
   * Catalyst decides by comparing entityType with "MgmtInterface". Arista and Force10 use the
   * Cisco name check, and Juniper uses its own helper. N5K and every other inventory type throw
   * IllegalStateException.
   */
  private static boolean isMgmtInterface(
      final String inventoryType, final String entityType, final String memberId) {
    switch (inventoryType) {
      case "com.pelvanix.model.arista.eosswitch.EthernetInterfaceWithIP.inventory":
      case "com.pelvanix.model.force10.s6k.InterfacesWithIP.inventory":
        return CiscoUtils.isMgmtInterface(memberId);
      case "com.pelvanix.model.cisco.catalyst4500.EthernetInterfaceWithIP.inventory":
        return "MgmtInterface".equals(entityType);
      case "com.pelvanix.model.juniper.exswitch.EthernetInterfaceWithIP.inventory":
        return JuniperInterfaceMapperHelper.isManagementInterface(memberId);
      default:
        {
          throw new IllegalStateException(
              "Unhandled inventoryType in isMgmtInterface: " + inventoryType);
        }
    }
  }

  /**
   * Both Juniper inventories use the Juniper helper. Every other non-null inventory type falls
   * back to the Cisco port-channel check, so this never throws on an unknown type.
   */
  private static boolean isPortChannel(final String inventoryType, final String memberId) {
    switch (inventoryType) {
      case "com.pelvanix.model.juniper.exswitch.EthernetInterface.inventory":
      case "com.pelvanix.model.juniper.exswitch.EthernetInterfaceWithIP.inventory":
        return JuniperInterfaceMapperHelper.isPortChannel(memberId);
      default:
        {
          return CiscoUtils.isCiscoPortChannelPort(memberId);
        }
    }
  }

  /**
   * Used only for routed-port GUIDs. Juniper rewrites the name when the member is a VLAN
   * interface, Force10 s6k converts it to a port entity id, and other inventories keep memberId
   * unchanged.
   */
  private static String modifyMemberId(final String inventoryType, final String memberId) {
    switch (inventoryType) {
      case "com.pelvanix.model.juniper.exswitch.EthernetInterfaceWithIP.inventory":
        return JuniperInterfaceMapperHelper.getModifiedInterfaceNameIfVlanInterface(memberId);
      case "com.pelvanix.model.force10.s6k.InterfacesWithIP.inventory":
        return CiscoUtils.getForce10PortEntityId(memberId);
      default:
        {
          return memberId;
        }
    }
  }
}
