/*
 * Classifies Junos interface names with anchored regular expressions and turns one parsed
 * physical-interface element into an EthernetInterfaceInfoHolder. processContent compares the
 * statuses to "up" ignoring case and keeps the MTU only when it is all digits. It decodes the
 * speed through setSpeed and gathers the local addresses of every unit's inet family. The class is
 * stateless, with only static members and a private constructor.
 */
package com.pelvanix.model.juniper.utils;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.juniper.junos.PhysicalInterface;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the Juniper switch mappers: kinds of Junos interface names, and the interface data
 * of a "physical-interface" element.
 */
public final class JuniperInterfaceMapperHelper {

    /** Interface types that are no switch port or router interface of their own. */
    public static final Set<String> IGNORED_INTERFACES_TYPE = ImmutableSet.of("Loopback", "Software-Pseudo",
            "Mgmt-VLAN", "VxLAN-Tunnel-Endpoint", "GRE", "IPIP", "PIMD", "PIME", "Logical-tunnel", "Tunnel");

    /** Physical ports: ge-, xe-, et-, mge-, fe- followed by fpc/pic/port, e.g. "xe-0/0/1". */
    private static final Pattern PORT = Pattern.compile("^(ge|xe|et|mge|fe|fte)-\\d+/\\d+/\\d+(:\\d+)?(\\.\\d+)?$");
    /**
     * Matches "ae" plus a number, with an optional ".unit" suffix, so a bundle and its units both
     * count.
     */
    private static final Pattern PORT_CHANNEL = Pattern.compile("^ae\\d+(\\.\\d+)?$");
    /**
     * Matches me, em, fxp or vme followed by a number and an optional unit, e.g. "em0" or
     * "fxp0.0".
     */
    private static final Pattern MANAGEMENT = Pattern.compile("^(me|em|fxp|vme)\\d+(\\.\\d+)?$");
    /**
     * Needs exactly one dot and a numeric unit: "irb.100" matches with group 2 = "100", while
     * "irb" and "irb.100.1" do not.
     */
    private static final Pattern VLAN_INTERFACE = Pattern.compile("^(vlan|irb)\\.(\\d+)$");
    /**
     * Case-insensitive: "10Gbps" gives groups "10" and "G". A decimal such as "2.5Gbps" does not
     * match.
     */
    private static final Pattern SPEED = Pattern.compile("(?i)^(\\d+)\\s*([mg])bps$");

    private JuniperInterfaceMapperHelper() {
    }

    /**
     * Trims before matching, so " ge-0/0/1 " counts, and it accepts an optional ":n" channel, e.g.
     * "xe-0/0/1:2.0". Null gives false.
     */
    public static boolean isJuniperPort(String name) {
        return name != null && PORT.matcher(name.trim()).matches();
    }

    /** An aggregated ethernet interface, e.g. "ae0" or "ae0.0". */
    public static boolean isPortChannel(String name) {
        return name != null && PORT_CHANNEL.matcher(name.trim()).matches();
    }

    public static boolean isManagementInterface(String name) {
        return name != null && MANAGEMENT.matcher(name.trim()).matches();
    }

    /**
     * The name a VLAN interface is known by among switch interfaces, e.g. "irb.100" and
     * "vlan.100" give "Vlan100"; other names stay.
     */
    public static String getModifiedInterfaceNameIfVlanInterface(String name) {
        // The name must be non-null because it is trimmed at once. An unmatched name comes back as
        // given, untrimmed.
        Matcher m = VLAN_INTERFACE.matcher(name.trim());
        return m.matches() ? "Vlan" + m.group(2) : name;
    }

    /**
     * The interface data of a physical interface: name, statuses, MTU, speed, MAC address, and
     * the addresses of its logical interfaces' inet families.
     */
    public static EthernetInterfaceInfoHolder processContent(PhysicalInterface physicalInterface) {
        EthernetInterfaceInfoHolder holder = new EthernetInterfaceInfoHolder();
        holder.name = physicalInterface.getName();
        // The vendor id is the same raw name; neither value is trimmed.
        holder.vendorId = physicalInterface.getName();
        holder.isPortChannel = isPortChannel(physicalInterface.getName());
        // Any value other than "up", ignoring case and surrounding spaces, maps to DOWN, and so
        // does null.
        holder.administrativeStatus = "up".equalsIgnoreCase(trim(physicalInterface.getAdminStatus()))
                ? AdministrativeStatus.UP : AdministrativeStatus.DOWN;
        holder.operationalStatus = "up".equalsIgnoreCase(trim(physicalInterface.getOperStatus()))
                ? OperationalStatus.UP : OperationalStatus.DOWN;
        // Connection is taken from the operational status alone.
        holder.isConnected = holder.operationalStatus == OperationalStatus.UP;
        holder.physicalAddress = trim(physicalInterface.getCurrentPhysicalAddress());
        String mtu = trim(physicalInterface.getMtu());
        // Only plain digits are parsed: "1514" gives 1514, while "Unlimited" or null leave
        // holder.mtu unset.
        if (mtu != null && mtu.matches("\\d+")) {
            holder.mtu = Integer.parseInt(mtu);
        }
        setSpeed(holder, trim(physicalInterface.getSpeed()));
        for (PhysicalInterface.LogicalInterface unit : physicalInterface.getLogicalInterface()) {
            for (PhysicalInterface.LogicalInterface.AddressFamily family : unit.getAddressFamilies()) {
                // Only the "inet" family is read, so inet6 addresses and the aenet family of
                // bundle members add nothing.
                if (!"inet".equals(trim(family.getAddressFamilyName()))) {
                    continue;
                }
                for (PhysicalInterface.InterfaceAddress address : family.getInterfaceAddress()) {
                    // Addresses without ifa-local are skipped, and ifa-destination is never read.
                    if (address.getIfaLocal() != null) {
                        IpAddress ip = new IpAddress();
                        ip.setIpAddress(address.getIfaLocal().trim());
                        holder.ipAddresses.add(ip);
                    }
                }
            }
        }
        return holder;
    }

    private static void setSpeed(EthernetInterfaceInfoHolder holder, String speed) {
        // A null or empty speed marks NOT_SET and leaves ifSpeed untouched.
        if (speed == null || speed.isEmpty()) {
            holder.ifSpeedStatus = IfSpeedStatus.NOT_SET;
            return;
        }
        Matcher m = SPEED.matcher(speed);
        if (m.matches()) {
            long value = Long.parseLong(m.group(1));
            // "10Gbps" gives 10 × 1,000,000,000 = 10,000,000,000, and "100mbps" gives 100,000,000;
            // the product is computed in long.
            holder.ifSpeed = value * ("g".equalsIgnoreCase(m.group(2)) ? 1_000_000_000L : 1_000_000L);
            holder.ifSpeedStatus = IfSpeedStatus.SET;
        } else {
            // Other text is lower-cased with the root locale: "Auto" gives AUTO, "Unlimited" gives
            // UNLIMITED, and anything else, such as "2.5Gbps", gives OTHER. None of these set
            // ifSpeed.
            switch (speed.toLowerCase(Locale.ROOT)) {
                case "auto":
                    holder.ifSpeedStatus = IfSpeedStatus.AUTO;
                    break;
                case "unlimited":
                    holder.ifSpeedStatus = IfSpeedStatus.UNLIMITED;
                    break;
                default:
                    holder.ifSpeedStatus = IfSpeedStatus.OTHER;
            }
        }
    }

    /**
     * Trims while letting null pass through, so the callers above can hand in absent values
     * directly.
     */
    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
