package com.pelvanix.model.cisco;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helpers of the physical-switch store programs (Cisco, Force10, HP, UCS, ...): the guids of the
 * objects they build, the normal forms of interface names, and parsers for CLI output.
 *
 * Guids of switch objects are "[manager id]-[entity id]", the generic form that the generic-device,
 * routing and neighbour programs build for the same objects, so the same object seen through several
 * entity types of one manager gets one guid.
 */
public final class CiscoUtils {

    /** Long interface name prefixes with their short forms, longest first. */
    private static final Map<String, String> CATALYST_PREFIXES = new LinkedHashMap<>();
    /** Force10 interface type names with their short forms, longest first. */
    private static final Map<String, String> FORCE10_PREFIXES = new LinkedHashMap<>();

    static {
        CATALYST_PREFIXES.put("TwentyFiveGigE", "Twe");
        CATALYST_PREFIXES.put("HundredGigE", "Hu");
        CATALYST_PREFIXES.put("FortyGigabitEthernet", "Fo");
        CATALYST_PREFIXES.put("TenGigabitEthernet", "Te");
        CATALYST_PREFIXES.put("GigabitEthernet", "Gi");
        CATALYST_PREFIXES.put("FastEthernet", "Fa");
        CATALYST_PREFIXES.put("Port-channel", "Po");
        CATALYST_PREFIXES.put("Ethernet", "Eth");
        CATALYST_PREFIXES.put("Twe", "Twe");
        CATALYST_PREFIXES.put("Eth", "Eth");
        CATALYST_PREFIXES.put("Hu", "Hu");
        CATALYST_PREFIXES.put("Fo", "Fo");
        CATALYST_PREFIXES.put("Te", "Te");
        CATALYST_PREFIXES.put("Gi", "Gi");
        CATALYST_PREFIXES.put("Fa", "Fa");
        CATALYST_PREFIXES.put("Po", "Po");

        FORCE10_PREFIXES.put("TenGigabitEthernet", "Te");
        FORCE10_PREFIXES.put("twentyFiveGigE", "Tf");
        FORCE10_PREFIXES.put("hundredGigE", "Hu");
        FORCE10_PREFIXES.put("fortyGigE", "Fo");
        FORCE10_PREFIXES.put("fiftyGigE", "Fi");
        FORCE10_PREFIXES.put("GigabitEthernet", "Gi");
        FORCE10_PREFIXES.put("ManagementEthernet", "Ma");
        FORCE10_PREFIXES.put("Port-channel", "Po");
        FORCE10_PREFIXES.put("Vlan", "Vl");
    }

    private static final Pattern PORT_CHANNEL = Pattern.compile("(?i)^(port-channel|po)\\s*(\\d+)$");
    private static final Pattern PORT_CHANNEL_SUB = Pattern.compile("(?i)^(port-channel|po)\\s*\\d+\\.\\d+$");
    private static final Pattern ETH_PORT = Pattern.compile("(?i)^(ethernet|eth)\\s*\\d+(/\\d+)+$");
    private static final Pattern ETH_SUB = Pattern.compile("(?i)^(ethernet|eth)\\s*\\d+(/\\d+)+\\.\\d+$");
    private static final Pattern ETHERNET = Pattern.compile(
            "(?i)^(ethernet|eth|gigabitethernet|gi|tengigabitethernet|te|fastethernet|fa|fortygigabitethernet|fo"
                    + "|hundredgige|hu|twentyfivegige|twe|tf|fi|fortygige|fiftygige|twentyfivegige)\\s*\\d+(/\\d+)*$");
    private static final Pattern VLAN_IF = Pattern.compile("(?i)^(vlan|vl)\\s*\\d+$");
    private static final Pattern MGMT_IF = Pattern.compile("(?i)^(mgmt|management|managementethernet|ma)\\s*[\\d/]*$");
    private static final Pattern NVE_IF = Pattern.compile("(?i)^nve\\s*\\d+$");
    private static final Pattern LOOPBACK_IF = Pattern.compile("(?i)^(loopback|lo)\\s*\\d+$");
    private static final Pattern PAN_AGGREGATE = Pattern.compile("(?i)^ae\\d+$");
    /** A port id with a trailing range, e.g. "Eth1/1-4" or "Gi1/0/10-12". */
    private static final Pattern PORT_RANGE = Pattern.compile("^(.*?)(\\d+)-(\\d+)$");

    private CiscoUtils() {
    }

    // ----------------------------------------------------------------------------------------
    // guids

    /**
     * Guid of an object of a switch manager, e.g. ("10.0.0.1", "Eth1/1") gives "[10.0.0.1]-[Eth1/1]":
     * the {@link GenericGuid} that the generic-device programs store the object under.
     */
    public static String getObjectGuid(String managerId, String entityId) {
        return new GenericGuid(entityId, managerId).getGuid();
    }

    /**
     * Guid of the L3 switch a manager collects from: the switch is the manager's own host.
     */
    public static String getL3SwitchDeviceObjectGuid(String managerId) {
        return getObjectGuid(managerId, CommonUtils.extractHostname(managerId));
    }

    /**
     * Guid of the layer-2 switch of an L3 switch device for one VLAN (by the VLAN's start).
     */
    public static String getCiscoDeviceL2SwitchObjectGuid(int vlanStart, String deviceObjectGuid) {
        return deviceObjectGuid + ":DeviceL2Switch-" + vlanStart;
    }

    /**
     * @return true for a Catalyst 3750 manager type, e.g. "CISCO_CATALYST_3750"
     */
    public static boolean isCatalyst3750(String managerType) {
        return managerType != null && managerType.toUpperCase(Locale.ROOT).contains("3750");
    }

    /**
     * @return true for a Catalyst 6500 manager type, e.g. "CISCO_CATALYST_6500"
     */
    public static boolean isCatalyst6500(String managerType) {
        return managerType != null && managerType.toUpperCase(Locale.ROOT).contains("6500");
    }

    /**
     * Guid of the layer-2 switch inside an L3 switch device.
     */
    public static String getCiscoDeviceSwitchObjectGuid(CiscoL3SwitchDevice device) {
        return device.getObjectGuid() + ":DeviceSwitch";
    }

    /**
     * Guid of the virtual switch domain (VSS) a manager's switch belongs to.
     */
    public static String getVirtualSwitchDomainId(String managerId) {
        return getObjectGuid(managerId, "VirtualSwitchDomain");
    }

    /**
     * Guids of a member switch of a virtual switch domain: left the guid by the member's own id,
     * right the guid the member had before by its role (active or standby), so that the new guid
     * can take over the object id of the old one.
     */
    public static Pair<String, String> getDomainL3DeviceMemberGuid(String managerId, String memberId, boolean active) {
        String newGuid = getObjectGuid(managerId, "VirtualSwitchDomain-member-" + memberId);
        String oldGuid = getObjectGuid(managerId, active ? "VirtualSwitchDomain-active" : "VirtualSwitchDomain-standby");
        return Pair.of(newGuid, oldGuid);
    }

    /**
     * Guid of the router interface (routed port) of an interface of a manager's switch.
     */
    public static String getRoutedPortGuid(String managerId, String interfaceName) {
        return getObjectGuid(managerId, "RoutedPort:" + interfaceName);
    }

    /**
     * Guid of a device fabric (e.g. a FEX fabric) by its id.
     */
    public static String getFabricGuid(String fabricId) {
        return "DeviceFabric:" + fabricId;
    }

    /**
     * Guid of a UCS fabric interconnect known only by its host name.
     */
    public static String getFabricInterconnectDeviceGuid(String hostname) {
        return "FabricInterconnect:" + hostname;
    }

    /**
     * The UCS dn of fabric interconnect "A" or "B": "sys/switch-A".
     */
    public static String getFabricInterconnectId(String switchId) {
        return "sys/switch-" + switchId;
    }

    /**
     * Guid of the logical switch of a UCS fabric interconnect, by the interconnect's dn.
     */
    public static String getLogicalDeviceSwitchGuid(String managerId, String deviceDn) {
        return getObjectGuid(managerId, deviceDn) + ":LogicalSwitch";
    }

    /**
     * Guid of the port (or port channel) of a UCS fabric interconnect that a virtual circuit
     * leaves through, by its numeric border port id, e.g. (manager, "A", 1025).
     */
    public static String portChannelGuidForFI(String managerId, String switchId, long portId) {
        return getObjectGuid(managerId, getFabricInterconnectId(switchId) + "/" + portId);
    }

    /**
     * Guid of a UCS virtual circuit (virtual interface) by its id.
     */
    public static String getVirtualCircuitGuid(String managerId, String vifId) {
        return getObjectGuid(managerId, "vif-" + vifId);
    }

    /**
     * Guid of the path of a virtual circuit of a UCS adaptor.
     */
    public static String getPathGuid(String managerId, String entityId, String virtualCircuitId) {
        return getObjectGuid(managerId, entityId + ":path-" + virtualCircuitId);
    }

    /**
     * Guid of the switch port a device switch creates for a routed interface that has no port of
     * its own: the router interface's guid with a switch-port suffix, so each run finds the same port.
     */
    public static String getCiscoEphemeralSwitchPortId(String routerInterfaceGuid) {
        return routerInterfaceGuid + ":ephemeral-switchport";
    }

    /**
     * Whether a Nexus port id names a port of a fabric extender: FEX ports have three parts and a
     * chassis number of 100 or more, e.g. "Ethernet101/1/3"; "Ethernet1/3" is a port of the switch.
     */
    public static boolean portBelongsToFex(String portId) {
        if (portId == null) {
            return false;
        }
        String[] parts = portId.trim().split("/");
        if (parts.length != 3) {
            return false;
        }
        String chassis = parts[0].replaceAll("^\\D+", "");
        return !chassis.isEmpty() && chassis.chars().allMatch(Character::isDigit) && Integer.parseInt(chassis) >= 100;
    }

    /**
     * Id of a vendor entity qualified by its entity type, e.g. ("topSystem/equipmentChassis",
     * "sys/chassis-1") gives "topSystem/equipmentChassis:sys/chassis-1".
     */
    public static String getEntityId(String entityType, String entityId) {
        return entityType == null ? entityId : entityType + ":" + entityId;
    }

    /**
     * The dn of an ancestor of a UCS object: its dn without the last levels, e.g.
     * ("sys/chassis-1/blade-2/adaptor-1", 2) gives "sys/chassis-1".
     */
    public static String getUCSAncestorDn(String dn, int levels) {
        String ancestor = dn;
        for (int i = 0; i < levels; i++) {
            int slash = ancestor.lastIndexOf('/');
            if (slash < 0) {
                return ancestor;
            }
            ancestor = ancestor.substring(0, slash);
        }
        return ancestor;
    }

    /**
     * Sets the model key of an entity from its customer and object id; the object type is the one
     * registered for the entity's class.
     */
    public static void setModelKey(BaseDataEntity entity, int customerId, long objectId) {
        entity.setModelKey(ModelKey.create(customerId, ModelObjectMapper.mapObjectType(entity.getEntityType()), objectId));
    }

    // ----------------------------------------------------------------------------------------
    // HP

    /** Guid of the interconnect in a bay of an HP c7000 chassis. */
    public static String getHPInterconnectGuid(String managerId, int bayNumber) {
        return getObjectGuid(managerId, "interconnect-" + bayNumber);
    }

    /** Guid of the server blade in a bay of an HP c7000 chassis. */
    public static String getHPServerGuid(String managerId, Integer bayNumber) {
        return getObjectGuid(managerId, "server-" + bayNumber);
    }

    /** Guid of an HP Virtual Connect interconnect by its enclosure and bay. */
    public static String getHPVCInterconnectGuid(String managerId, String enclosure, String bay) {
        return getObjectGuid(managerId, enclosure + ":interconnect-" + bay);
    }

    /** Guid of a server of an HP Virtual Connect domain by its enclosure and bay. */
    public static String getHPVCServerGuid(String managerId, String enclosure, String bay) {
        return getObjectGuid(managerId, enclosure + ":server-" + bay);
    }

    /** Guid of a port of an HP Virtual Connect interconnect. */
    public static String getHPVCPortGuid(String interconnectGuid, String portId) {
        return interconnectGuid + ":port-" + portId;
    }

    /**
     * Guid of the interconnect of an HP Virtual Connect port id "enclosure:bay:port", e.g.
     * "enc0:1:X1".
     */
    public static String getHPVCInterconnectGuidFromVendorPortId(String managerId, String vendorPortId) {
        String[] parts = vendorPortId.split(":");
        return getHPVCInterconnectGuid(managerId, parts[0], parts[1]);
    }

    /** Guid of an HP Virtual Connect port by its port id "enclosure:bay:port". */
    public static String getHPVCPortGuidFromVendorPortId(String managerId, String vendorPortId) {
        String[] parts = vendorPortId.split(":");
        return getHPVCPortGuid(getHPVCInterconnectGuid(managerId, parts[0], parts[1]), parts[parts.length - 1]);
    }

    /** Guid of an uplink or downlink port of an HP Virtual Connect interconnect. */
    public static String getHPVirtualConnectSwitchPortGuid(String interconnectGuid, String port, boolean uplink) {
        return interconnectGuid + (uplink ? ":uplink-" : ":downlink-") + port;
    }

    /**
     * Name of an HP Virtual Connect port: uplinks are numbered "X1, X2, ...", downlinks
     * "d1, d2, ...", e.g. ("enc0-bay1", "3", true) gives "enc0-bay1:X3".
     */
    public static String getHPVirtualConnectSwitchPortName(String interconnectName, String port, boolean uplink) {
        return interconnectName + ":" + (uplink ? "X" : "d") + port;
    }

    // ----------------------------------------------------------------------------------------
    // interface names

    /**
     * The short form of a Catalyst / Nexus port name, e.g. "GigabitEthernet1/0/1" and "Gi1/0/1"
     * give "Gi1/0/1", "Ethernet1/1" gives "Eth1/1"; null for a name of no known port kind.
     */
    public static String getCiscoCatalystPortEntityId(String portId) {
        if (portId == null) {
            return null;
        }
        String port = portId.trim();
        for (Map.Entry<String, String> prefix : CATALYST_PREFIXES.entrySet()) {
            if (port.regionMatches(true, 0, prefix.getKey(), 0, prefix.getKey().length())) {
                String rest = port.substring(prefix.getKey().length()).trim();
                if (!rest.isEmpty() && Character.isDigit(rest.charAt(0))) {
                    return prefix.getValue() + rest;
                }
            }
        }
        return null;
    }

    /**
     * @return true when the port name starts with one of the prefixes (ignoring case)
     */
    public static boolean checkPrefixes(String port, String[] prefixes) {
        if (port == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (port.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips the first matching prefix (ignoring case) off a port name, e.g. ("Vl100", {"Vl"})
     * gives "100"; a name with none of the prefixes is returned as is.
     */
    public static String _stripCiscoPortPrefix(String port, String[] prefixes) {
        for (String prefix : prefixes) {
            if (port.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return port.substring(prefix.length()).trim();
            }
        }
        return port;
    }

    /**
     * The number of a port channel, e.g. "port-channel10" and "Po10" give "10".
     */
    public static String stripCiscoPortChannelPortPrefix(String portId) {
        Matcher m = PORT_CHANNEL.matcher(portId.trim());
        return m.matches() ? m.group(2) : _stripCiscoPortPrefix(portId.trim(), new String[] {"port-channel", "Po"});
    }

    public static boolean isCiscoPortChannelPort(String portId) {
        return portId != null && PORT_CHANNEL.matcher(portId.trim()).matches();
    }

    public static boolean isCiscoPortChannelSubInterface(String portId) {
        return portId != null && PORT_CHANNEL_SUB.matcher(portId.trim()).matches();
    }

    /** A Nexus ethernet port, e.g. "Ethernet1/1" or "Eth101/1/3". */
    public static boolean isCiscoEthChannelPort(String portId) {
        return portId != null && ETH_PORT.matcher(portId.trim()).matches();
    }

    /** A sub-interface of a Nexus ethernet port, e.g. "Ethernet1/1.100". */
    public static boolean isCiscoEthChannelSubInterface(String portId) {
        return portId != null && ETH_SUB.matcher(portId.trim()).matches();
    }

    /** A physical ethernet port of any speed, long or short name, e.g. "Te1/0/1", "GigabitEthernet0/1". */
    public static boolean isEthernetInterface(String portId) {
        return portId != null && ETHERNET.matcher(portId.trim()).matches();
    }

    public static boolean isVlanInterface(String name) {
        return name != null && VLAN_IF.matcher(name.trim()).matches();
    }

    public static boolean isMgmtInterface(String name) {
        return name != null && MGMT_IF.matcher(name.trim()).matches();
    }

    public static boolean isNVE(String name) {
        return name != null && NVE_IF.matcher(name.trim()).matches();
    }

    public static boolean isLoopback(String name) {
        return name != null && LOOPBACK_IF.matcher(name.trim()).matches();
    }

    /** A PAN aggregate ethernet interface, e.g. "ae1". */
    public static boolean isPANAggregatePort(String name) {
        return name != null && PAN_AGGREGATE.matcher(name.trim()).matches();
    }

    /**
     * A router interface that carries traffic: any named interface but management, loopback and
     * NVE interfaces.
     */
    public static boolean isValidRoutedPort(String name) {
        return name != null && !name.trim().isEmpty() && !isMgmtInterface(name) && !isLoopback(name) && !isNVE(name);
    }

    /**
     * The member switch of a stacked or FEX port, the first part of a three-part port id, e.g.
     * "Gi2/0/1" gives "2", "Eth101/1/3" gives "101"; null for other ports.
     */
    public static String getSwitchIdFromPortId(String portId) {
        if (portId == null) {
            return null;
        }
        Matcher m = Pattern.compile("^[A-Za-z\\- ]*(\\d+)/\\d+/\\d+$").matcher(portId.trim());
        return m.matches() ? m.group(1) : null;
    }

    /**
     * Expands a port id with a trailing range, e.g. "Eth1/1-3" gives [Eth1/1, Eth1/2, Eth1/3]; a
     * single port gives itself.
     */
    public static List<String> getPortIdsFromPattern(String pattern) {
        List<String> ids = new ArrayList<>();
        String p = pattern.trim();
        Matcher m = PORT_RANGE.matcher(p);
        if (m.matches() && !m.group(1).isEmpty()) {
            int from = Integer.parseInt(m.group(2));
            int to = Integer.parseInt(m.group(3));
            for (int i = from; i <= to; i++) {
                ids.add(m.group(1) + i);
            }
        } else if (!p.isEmpty()) {
            ids.add(p);
        }
        return ids;
    }

    /**
     * The ports of a comma-separated interface list (as in "show vlan"), ranges expanded and
     * port channels left out, e.g. "Eth1/1-2, Po3" gives {Eth1/1, Eth1/2}.
     */
    public static Set<String> getPortKeys(String interfaces) {
        Set<String> keys = new LinkedHashSet<>();
        for (String id : expandInterfaces(interfaces)) {
            if (!isCiscoPortChannelPort(id)) {
                keys.add(id);
            }
        }
        return keys;
    }

    /**
     * The port channels of a comma-separated interface list, ranges expanded, e.g.
     * "Eth1/1, Po3-4" gives {Po3, Po4}.
     */
    public static Set<String> getPortChannelKeys(String interfaces) {
        Set<String> keys = new LinkedHashSet<>();
        for (String id : expandInterfaces(interfaces)) {
            if (isCiscoPortChannelPort(id)) {
                keys.add(id);
            }
        }
        return keys;
    }

    private static List<String> expandInterfaces(String interfaces) {
        List<String> ids = new ArrayList<>();
        if (interfaces == null) {
            return ids;
        }
        for (String part : interfaces.split(",")) {
            if (!part.trim().isEmpty()) {
                ids.addAll(getPortIdsFromPattern(part.trim()));
            }
        }
        return ids;
    }

    // ----------------------------------------------------------------------------------------
    // Force10

    /** The short form of a Force10 interface type, e.g. "TenGigabitEthernet" gives "Te". */
    public static String force10InterfacePrefix(String interfaceType) {
        for (Map.Entry<String, String> prefix : FORCE10_PREFIXES.entrySet()) {
            if (prefix.getKey().equalsIgnoreCase(interfaceType.trim()) || prefix.getValue().equalsIgnoreCase(interfaceType.trim())) {
                return prefix.getValue();
            }
        }
        return interfaceType.trim();
    }

    /** A Force10 port id from its short type and number, e.g. ("Te", "0/1") gives "Te 0/1". */
    public static String force10PortId(String prefix, String portNumber) {
        return prefix + " " + portNumber.trim();
    }

    /**
     * The short form of a Force10 port name, e.g. "TenGigabitEthernet 0/1" gives "Te 0/1".
     */
    public static String getForce10PortEntityId(String entityId) {
        String id = entityId.trim();
        int space = id.indexOf(' ');
        if (space < 0) {
            return id;
        }
        return force10PortId(force10InterfacePrefix(id.substring(0, space)), id.substring(space + 1));
    }

    /** Id of a Force10 entity qualified by its entity type. */
    public static String getForce10EntityId(String entityType, String memberId) {
        return getEntityId(entityType, memberId);
    }

    public static boolean isForce10GigabitPort(String type) {
        return isForce10Type(type, "GigabitEthernet");
    }

    public static boolean isForce10TenGigabitPort(String type) {
        return isForce10Type(type, "TenGigabitEthernet");
    }

    public static boolean isForce10TwentyFiveGigPort(String type) {
        return isForce10Type(type, "twentyFiveGigE");
    }

    public static boolean isForce10FortyGigPort(String type) {
        return isForce10Type(type, "fortyGigE");
    }

    public static boolean isForce10FiftyGigPort(String type) {
        return isForce10Type(type, "fiftyGigE");
    }

    public static boolean isForce10HundredGigPort(String type) {
        return isForce10Type(type, "hundredGigE");
    }

    private static boolean isForce10Type(String type, String longName) {
        return type != null && (type.trim().equalsIgnoreCase(longName)
                || type.trim().equalsIgnoreCase(FORCE10_PREFIXES.get(longName)));
    }

    /** A Dell Force10 MXL 10/40GbE blade switch. */
    public static boolean isForce10MXL10Device(CiscoL3SwitchDevice device) {
        return device.getModel() != null && device.getModel().toUpperCase(Locale.ROOT).contains("MXL");
    }

    /** A Dell Force10 S6000 series switch. */
    public static boolean isForce10S6KDevice(CiscoL3SwitchDevice device) {
        return device.getModel() != null && device.getModel().toUpperCase(Locale.ROOT).matches(".*S6\\d{3}.*");
    }

    // ----------------------------------------------------------------------------------------
    // values

    /** "access", "trunk", "fex-fabric" (any case); other modes are OTHER, none NOT_AVAILABLE. */
    public static SwitchPortMode getSwitchPortMode(String mode) {
        if (mode == null || mode.trim().isEmpty()) {
            return SwitchPortMode.NOT_AVAILABLE;
        }
        switch (mode.trim().toLowerCase(Locale.ROOT)) {
            case "access":
                return SwitchPortMode.ACCESS;
            case "trunk":
                return SwitchPortMode.TRUNK;
            case "fex-fabric":
                return SwitchPortMode.FEX_FABRIC;
            default:
                return SwitchPortMode.OTHER;
        }
    }

    /** "full" / "full-duplex" is FULL; other values OTHER, none NOT_AVAILABLE. */
    public static DuplexType getDuplexType(String duplex) {
        if (duplex == null || duplex.trim().isEmpty()) {
            return DuplexType.NOT_AVAILABLE;
        }
        return duplex.trim().toLowerCase(Locale.ROOT).startsWith("full") ? DuplexType.FULL : DuplexType.OTHER;
    }

    /** The operational status of an interface state as switches print it ("up", "down", ...). */
    public static OperationalStatus getOperationalStatus(String state) {
        if (state == null || state.trim().isEmpty()) {
            return OperationalStatus.UNKNOWN;
        }
        switch (state.trim().toLowerCase(Locale.ROOT)) {
            case "up":
            case "connected":
                return OperationalStatus.UP;
            case "down":
            case "notconnect":
            case "disabled":
                return OperationalStatus.DOWN;
            case "active":
                return OperationalStatus.ACTIVE;
            case "passive":
                return OperationalStatus.PASSIVE;
            case "enabled":
                return OperationalStatus.ENABLED;
            case "notpresent":
            case "not present":
            case "sfpabsent":
                return OperationalStatus.NOT_PRESENT;
            case "unknown":
                return OperationalStatus.UNKNOWN;
            default:
                return OperationalStatus.OTHER;
        }
    }

    /**
     * The VLANs of a VLAN list such as "1-5,10" (one Vlan per range or number); "none" or an
     * empty list gives none.
     */
    public static List<Vlan> getVlans(String vlanList) {
        return getVlans(vlanList, false);
    }

    /**
     * The VLANs of a VLAN list such as "1-5,10"; with isDefault the VLANs are marked as the
     * port's default (untagged) VLANs, as an access VLAN is.
     */
    public static List<Vlan> getVlans(String vlanList, boolean isDefault) {
        List<Vlan> vlans = new ArrayList<>();
        if (vlanList == null || vlanList.trim().isEmpty() || "none".equalsIgnoreCase(vlanList.trim())) {
            return vlans;
        }
        for (String part : vlanList.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] range = p.split("-");
            try {
                Vlan vlan = new Vlan();
                vlan.setStart(Integer.parseInt(range[0].trim()));
                vlan.setEnd(Integer.parseInt(range[range.length - 1].trim()));
                vlan.setDefault(isDefault);
                vlans.add(vlan);
            } catch (NumberFormatException e) {
                // not a VLAN number (e.g. "all"): skipped
            }
        }
        return vlans;
    }

    // ----------------------------------------------------------------------------------------
    // CLI output

    private static final Pattern CDP_DEVICE = Pattern.compile("(?m)^\\s*Device ID:\\s*(\\S+)");
    private static final Pattern CDP_PORTS = Pattern.compile(
            "(?m)^\\s*Interface:\\s*([^,]+),\\s*Port ID \\(outgoing port\\):\\s*(\\S+)");

    /**
     * Reads the neighbors of "show cdp neighbors detail": per entry (entries are separated by
     * dashed lines) the neighbor's device id, the local port and the neighbor's port, as short
     * port names where they are of a known kind.
     */
    public static List<DeviceNeighborInfo> processCdpNeighbors(String content) {
        List<DeviceNeighborInfo> neighbors = new ArrayList<>();
        if (content == null) {
            return neighbors;
        }
        for (String entry : content.split("(?m)^-{5,}\\s*$")) {
            Matcher device = CDP_DEVICE.matcher(entry);
            Matcher ports = CDP_PORTS.matcher(entry);
            if (device.find() && ports.find()) {
                DeviceNeighborInfo info = new DeviceNeighborInfo();
                info.setDeviceId(device.group(1).trim());
                info.setLocalPortId(shortPortName(ports.group(1).trim()));
                info.setNeighborPortId(shortPortName(ports.group(2).trim()));
                neighbors.add(info);
            }
        }
        return neighbors;
    }

    /**
     * The short form of a port name where it has one, else the name as it is (e.g. "Vlan96",
     * "xe-0/0/9"): the entity id the switch programs store such a port under.
     */
    public static String shortPortName(String port) {
        String shortName = getCiscoCatalystPortEntityId(port);
        return shortName != null ? shortName : port;
    }

    /**
     * @return whether the device reference is a UCS server (stored as a CISCO_SERVER_DEVICE, as
     *         the UCS server mapper stores blades and UCS-managed rack units), i.e. a port whose
     *         device it is sits behind the UCS fabric interconnects
     */
    public static boolean isUCSBladeDevice(com.pelvanix.model.core.Reference device) {
        return device != null && device.getModelKey() != null
                && device.getModelKey().getObjectType()
                == com.pelvanix.model.protobufs.ObjectType.CISCO_SERVER_DEVICE.getNumber();
    }
}
