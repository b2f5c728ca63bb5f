package com.pelvanix.model.core.utils;

import com.google.common.net.InetAddresses;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.IPNumericRange;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * IPv4 address arithmetic and parsing: dotted addresses to numbers and back, CIDR ranges, the
 * reserved and private blocks, and the raw address lists vendors report ("10.0.0.1",
 * "10.0.0.0/24", "10.0.0.1-10.0.0.9", separated by commas).
 */
public final class IpAddressUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_STD = Pattern.compile("^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final String DEFAULT_IP = "0.0.0.0";

    /** Blocks that are not routed on the internet: [network, prefix length]. */
    private static final String[][] NON_INTERNET_BLOCKS = {
            {"0.0.0.0", "8"}, {"10.0.0.0", "8"}, {"100.64.0.0", "10"}, {"127.0.0.0", "8"},
            {"169.254.0.0", "16"}, {"172.16.0.0", "12"}, {"192.0.0.0", "24"}, {"192.0.2.0", "24"},
            {"192.168.0.0", "16"}, {"198.18.0.0", "15"}, {"198.51.100.0", "24"}, {"203.0.113.0", "24"},
            {"224.0.0.0", "4"}, {"240.0.0.0", "4"}};

    private IpAddressUtils() {
    }

    public static boolean isIPv4Address(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    /**
     * @return true for "a.b.c.d/n" with n from 0 to 32
     */
    public static boolean isIPv4CIDR(String cidr) {
        if (cidr == null) {
            return false;
        }
        String[] parts = cidr.trim().split("/");
        if (parts.length != 2 || !isIPv4Address(parts[0]) || !parts[1].matches("\\d{1,2}")) {
            return false;
        }
        return Integer.parseInt(parts[1]) <= 32;
    }

    /**
     * @return true for an IPv6 address written in full: eight groups of hex digits
     */
    public static boolean isIPv6StdAddress(String ip) {
        return ip != null && IPV6_STD.matcher(ip.trim()).matches();
    }

    /**
     * @return the address as an unsigned number, e.g. "10.0.0.1" gives 167772161
     */
    public static long ipToLong(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String octet : octets) {
            int n = Integer.parseInt(octet);
            if (n < 0 || n > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | n;
        }
        return value;
    }

    /**
     * @return the address as a signed int holding its 32 bits
     */
    public static int ipToInt(String ip) {
        return (int) ipToLong(ip);
    }

    public static String longToIp(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static String intToIp(int ip) {
        return longToIp(ip & 0xFFFFFFFFL);
    }

    private static long mask(int prefixLength) {
        return prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    }

    private static boolean inBlock(long ip, String network, int prefixLength) {
        return (ip & mask(prefixLength)) == ipToLong(network);
    }

    /**
     * @return true for an IPv4 address in one of the blocks not routed on the internet (private,
     *         shared, loopback, link-local, documentation, multicast and reserved)
     */
    public static boolean isNonInternetIPAddress(String ip) throws UnknownHostException {
        if (!isIPv4Address(ip)) {
            return false;
        }
        long value = ipToLong(ip);
        for (String[] block : NON_INTERNET_BLOCKS) {
            if (inBlock(value, block[0], Integer.parseInt(block[1]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for an IPv4 address routed on the internet; false for anything else, an
     *         address that does not parse included (the exception is declared as callers expect)
     */
    public static boolean isInternetIPAddress(String ip) throws UnknownHostException {
        return isIPv4Address(ip) && !isNonInternetIPAddress(ip);
    }

    /** 240.0.0.0/4, reserved for future use. */
    public static boolean isClassE(String ip) {
        return isIPv4Address(ip) && inBlock(ipToLong(ip), "240.0.0.0", 4);
    }

    /** 0.0.0.0/8 and 127.0.0.0/8, the reserved networks of class A. */
    public static boolean isClassAReserved(String ip) {
        if (!isIPv4Address(ip)) {
            return false;
        }
        long value = ipToLong(ip);
        return inBlock(value, "0.0.0.0", 8) || inBlock(value, "127.0.0.0", 8);
    }

    /** 224.0.0.0/4 for IPv4, ff00::/8 for IPv6. */
    public static boolean isMulticastIPAddress(String ip) {
        if (isIPv4Address(ip)) {
            return inBlock(ipToLong(ip), "224.0.0.0", 4);
        }
        InetAddress address = parseInet(ip);
        return address instanceof Inet6Address && address.isMulticastAddress();
    }

    /** 169.254.0.0/16 for IPv4, fe80::/10 for IPv6. */
    public static boolean isLinkLocal(String ip) {
        if (isIPv4Address(ip)) {
            return inBlock(ipToLong(ip), "169.254.0.0", 16);
        }
        InetAddress address = parseInet(ip);
        return address instanceof Inet6Address && address.isLinkLocalAddress();
    }

    private static InetAddress parseInet(String ip) {
        if (ip == null || !InetAddresses.isInetAddress(ip.trim())) {
            return null;
        }
        return InetAddresses.forString(ip.trim());
    }

    /**
     * @return true for the default route's address: "0.0.0.0" or "::", with or without "/0"
     */
    public static boolean isDefaultIp(String ip) {
        if (ip == null) {
            return false;
        }
        String address = ip.trim();
        if (address.endsWith("/0")) {
            address = address.substring(0, address.length() - 2);
        }
        return DEFAULT_IP.equals(address) || "::".equals(address) || "0:0:0:0:0:0:0:0".equals(address);
    }

    /**
     * @return the first and last address (as numbers) of the network of the given address
     */
    public static Pair<Long, Long> getRange(IpAddress ipAddress) {
        long start = ipToLong(ipAddress.getIpAddress()) & mask(ipAddress.getPrefixLength());
        long end = start | (~mask(ipAddress.getPrefixLength()) & 0xFFFFFFFFL);
        return Pair.of(start, end);
    }

    /**
     * Same as {@link #getRange(IpAddress)}.
     */
    public static Pair<Long, Long> getStartAndEnd(IpAddress ipAddress) {
        return getRange(ipAddress);
    }

    /**
     * @return true if the IPv4 address lies in the network of the CIDR
     */
    public static boolean isInRange(String ip, IpAddress cidr) {
        if (!isIPv4Address(ip) || cidr == null || !isIPv4Address(cidr.getIpAddress())) {
            return false;
        }
        Pair<Long, Long> range = getRange(cidr);
        long value = ipToLong(ip);
        return value >= range.getLeft() && value <= range.getRight();
    }

    /**
     * @return true if the IPv4 address lies in the network of the CIDR ("10.0.0.0/24"; an address
     *         without prefix length is a single address)
     */
    public static boolean isInRange(String ip, String cidr) {
        return cidr != null && !cidr.trim().isEmpty() && isInRange(ip, IpAddress.createFromCidr(cidr));
    }

    /**
     * @return true if a network of the first collection and one of the second share an address
     *         (for IPv4 networks by their ranges, for others when they are equal)
     */
    public static boolean getNetworkAddressOverlap(Collection<IpAddress> first, Collection<IpAddress> second) {
        if (first == null || second == null) {
            return false;
        }
        for (IpAddress a : first) {
            for (IpAddress b : second) {
                if (a == null || b == null) {
                    continue;
                }
                if (isIPv4Address(a.getIpAddress()) && isIPv4Address(b.getIpAddress())) {
                    Pair<Long, Long> ra = getRange(a);
                    Pair<Long, Long> rb = getRange(b);
                    if (ra.getLeft() <= rb.getRight() && rb.getLeft() <= ra.getRight()) {
                        return true;
                    }
                } else if (a.equals(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the address as the message the denormalized documents carry: address, prefix length,
     *         its CIDR form, the network address of IPv4 addresses and the address type
     */
    public static com.pelvanix.model.protobufs.IpAddress createIpAddress(String ip, int prefixLength,
                                                                         IPAddressType type) {
        com.pelvanix.model.protobufs.IpAddress.Builder builder = com.pelvanix.model.protobufs.IpAddress.newBuilder()
                .setIpAddress(ip)
                .setPrefixLength(prefixLength)
                .setCidr(ip + "/" + prefixLength);
        if (isIPv4Address(ip)) {
            builder.setNetworkAddress(longToIp(ipToLong(ip) & mask(prefixLength)));
        }
        if (type != null) {
            builder.setIpAddressType(type.name());
        }
        return builder.build();
    }

    /**
     * @return the address a {@link #createIpAddress} message carries, with its prefix length (full
     *         length when the message has none) and type
     */
    public static IpAddress createIpAddressFromProto(com.pelvanix.model.protobufs.IpAddress proto) {
        String ip = proto.getIpAddress();
        int prefixLength = proto.hasPrefixLength() ? proto.getPrefixLength() : (isIPv4Address(ip) ? 32 : 128);
        IPAddressType type = proto.hasIpAddressType() && !proto.getIpAddressType().isEmpty()
                ? IPAddressType.valueOf(proto.getIpAddressType()) : null;
        return type == null ? IpAddress.create(ip, prefixLength) : IpAddress.create(ip, prefixLength, type);
    }

    /**
     * Merges overlapping and adjacent numeric ranges.
     *
     * @return the merged ranges sorted by start; a merged range has no range string
     */
    public static List<IPNumericRange> getNonOverlappingSortedIPNumericRanges(Collection<IPNumericRange> ranges) {
        List<IPNumericRange> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingLong(IPNumericRange::getStart).thenComparingLong(IPNumericRange::getEnd));
        List<IPNumericRange> merged = new ArrayList<>();
        IPNumericRange current = null;
        for (IPNumericRange range : sorted) {
            if (current == null) {
                current = range;
            } else if (range.getStart() <= current.getEnd() + 1) {
                if (range.getEnd() > current.getEnd()) {
                    current = IPNumericRange.newBuilder().setStart(current.getStart()).setEnd(range.getEnd()).build();
                }
            } else {
                merged.add(current);
                current = range;
            }
        }
        if (current != null) {
            merged.add(current);
        }
        return merged;
    }

    /**
     * @return the network address of the address's network, with the same prefix length
     */
    public static IpAddress getNetworkAddress(IpAddress ip) {
        return IpAddress.create(longToIp(getRange(ip).getLeft()), ip.getPrefixLength(), IPAddressType.SUBNET);
    }

    /**
     * @return true if the network of child lies within the network of parent
     */
    public static boolean isChildSubnet(IpAddress child, IpAddress parent) {
        if (child == null || parent == null || !isIPv4Address(child.getIpAddress())
                || !isIPv4Address(parent.getIpAddress()) || child.getPrefixLength() < parent.getPrefixLength()) {
            return false;
        }
        Pair<Long, Long> c = getRange(child);
        Pair<Long, Long> p = getRange(parent);
        return c.getLeft() >= p.getLeft() && c.getRight() <= p.getRight();
    }

    /**
     * Reduces a set of networks to those not contained in another one of the set.
     */
    public static Set<IpAddress> mergeRanges(Set<IpAddress> networks) {
        List<IpAddress> sorted = new ArrayList<>();
        for (IpAddress network : networks) {
            if (network != null && isIPv4Address(network.getIpAddress())) {
                sorted.add(network);
            }
        }
        sorted.sort(Comparator.comparingInt(IpAddress::getPrefixLength));
        Set<IpAddress> merged = new LinkedHashSet<>();
        Set<String> seen = new LinkedHashSet<>();
        for (IpAddress network : sorted) {
            boolean contained = false;
            for (IpAddress kept : merged) {
                if (isChildSubnet(network, kept)) {
                    contained = true;
                    break;
                }
            }
            IpAddress nw = getNetworkAddress(network);
            if (!contained && seen.add(nw.getIpAddress() + "/" + nw.getPrefixLength())) {
                merged.add(nw);
            }
        }
        return merged;
    }

    /**
     * @param ip      the address
     * @param netmask a dotted netmask ("255.255.255.0") or a prefix length ("24")
     * @return true when the address is IPv4 and the mask a valid netmask or prefix length
     */
    public static boolean isValidAddress(String ip, String netmask) {
        if (!isIPv4Address(ip) || netmask == null) {
            return false;
        }
        try {
            getPrefixLengthFromIpMask(ip, netmask);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return the prefix length that a netmask stands for, e.g. "255.255.255.0" gives "24"; a mask
     *         given as a prefix length is returned as it is
     * @throws IllegalArgumentException when the mask's bits are not contiguous
     */
    public static String getPrefixLengthFromIpMask(String ip, String netmask) {
        String mask = netmask.trim();
        if (mask.matches("\\d{1,2}") && Integer.parseInt(mask) <= 32) {
            return mask;
        }
        if (!isIPv4Address(mask)) {
            throw new IllegalArgumentException("Invalid netmask " + netmask + " for " + ip);
        }
        long bits = ipToLong(mask);
        int prefix = Long.bitCount(bits);
        if (bits != mask(prefix)) {
            throw new IllegalArgumentException("Invalid netmask " + netmask + " for " + ip);
        }
        return String.valueOf(prefix);
    }

    /**
     * Parses a raw list of addresses, networks and ranges ("10.0.0.1, 10.0.1.0/24,
     * 10.0.2.1-10.0.2.9") into numeric IPv4 ranges. Entries that are not IPv4 are skipped.
     */
    public static Set<IpAddressRange> parseIpRanges(String rawIps) {
        return parseIpRanges(rawIps, true);
    }

    /**
     * @param skipInvalid when false, an entry that is neither an IPv4 address, network nor range
     *                    fails the parse with IllegalArgumentException
     */
    public static Set<IpAddressRange> parseIpRanges(String rawIps, boolean skipInvalid) {
        Set<IpAddressRange> ranges = new LinkedHashSet<>();
        if (rawIps == null) {
            return ranges;
        }
        for (String raw : rawIps.split(",")) {
            String entry = raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            IpAddressRange range = parseSingleIpRange(entry);
            if (range != null) {
                ranges.add(range);
            } else if (!skipInvalid) {
                throw new IllegalArgumentException("Not an IPv4 address, network or range: " + entry);
            }
        }
        return ranges;
    }

    /**
     * Same as {@link #parseIpRanges(String)}: addresses, networks and ranges of a raw list.
     */
    public static Set<IpAddressRange> parseIpRangesNew(String rawIps) {
        return parseIpRanges(rawIps, true);
    }

    /**
     * @return the numeric range of one address, network or range, or null when the entry is none
     *         of these
     */
    public static IpAddressRange parseSingleIpRange(String entry) {
        long start;
        long end;
        if (entry.contains("-")) {
            String[] bounds = entry.split("-");
            if (bounds.length != 2 || !isIPv4Address(bounds[0].trim()) || !isIPv4Address(bounds[1].trim())) {
                return null;
            }
            start = ipToLong(bounds[0].trim());
            end = ipToLong(bounds[1].trim());
        } else if (isIPv4CIDR(entry)) {
            Pair<Long, Long> range = getRange(IpAddress.createFromCidr(entry));
            start = range.getLeft();
            end = range.getRight();
        } else if (isIPv4Address(entry)) {
            start = ipToLong(entry);
            end = start;
        } else {
            return null;
        }
        IpAddressRange range = new IpAddressRange();
        range.setStart((int) Math.min(start, end));
        range.setEnd((int) Math.max(start, end));
        range.setIpRangeString(entry);
        return range;
    }

    /**
     * Parses a raw list of addresses and networks ("10.0.0.1, 10.0.1.0/24") into IP addresses.
     *
     * @throws IllegalArgumentException for an entry that is neither an address nor a network,
     *                                  e.g. a range
     */
    public static Set<IpAddress> parseNetworks(String rawIps) {
        Set<IpAddress> networks = new LinkedHashSet<>();
        if (rawIps == null) {
            return networks;
        }
        for (String raw : rawIps.split(",")) {
            String entry = raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            if (!isAddressOrNetwork(entry)) {
                throw new IllegalArgumentException("Not an address or network: " + entry);
            }
            networks.add(IpAddress.createFromCidr(entry));
        }
        return networks;
    }

    /**
     * The numeric ranges of IPv4 address ranges (their bounds read as unsigned 32-bit numbers),
     * each keeping its range string.
     */
    public static List<IPNumericRange> convertToIPIpNumericRanges(Collection<IpAddressRange> ranges) {
        List<IPNumericRange> numeric = new ArrayList<>();
        for (IpAddressRange range : ranges) {
            if (range == null) {
                continue;
            }
            IPNumericRange.Builder b = IPNumericRange.newBuilder()
                    .setStart(Integer.toUnsignedLong(range.getStart()))
                    .setEnd(Integer.toUnsignedLong(range.getEnd()));
            if (range.getIpRangeString() != null) {
                b.setIpRangeString(range.getIpRangeString());
            }
            numeric.add(b.build());
        }
        return numeric;
    }

    /**
     * The numeric ranges of IPv4 address ranges and of IPv4 addresses/networks (an address with
     * prefix length 32 is a range of one); IPv6 addresses are left out.
     */
    public static Set<IPNumericRange> getNumericRanges(Collection<IpAddressRange> ranges, Collection<IpAddress> ips) {
        Set<IPNumericRange> numeric = new LinkedHashSet<>();
        if (ranges != null) {
            numeric.addAll(convertToIPIpNumericRanges(ranges));
        }
        if (ips != null) {
            for (IpAddress ip : ips) {
                if (ip == null || ip.getIpAddress() == null || !isIPv4Address(ip.getIpAddress())) {
                    continue;
                }
                Pair<Long, Long> range = getRange(ip);
                numeric.add(IPNumericRange.newBuilder().setStart(range.getLeft()).setEnd(range.getRight())
                        .setIpRangeString(ip.getIpAddress() + "/" + ip.getPrefixLength()).build());
            }
        }
        return numeric;
    }

    /**
     * Parses a raw list of addresses and networks ("10.0.0.1, 10.0.1.0/24") into IP addresses of
     * the given type. Entries that are neither an address nor a network (e.g. "unassigned" in a
     * device's output) are left out, so a list with nothing parseable gives an empty set.
     */
    public static Set<IpAddress> parseNetworks(String rawIps, IPAddressType type) {
        Set<IpAddress> networks = new LinkedHashSet<>();
        if (rawIps == null) {
            return networks;
        }
        for (String raw : rawIps.split(",")) {
            String entry = raw.trim();
            if (isAddressOrNetwork(entry)) {
                networks.add(IpAddress.createFromCidr(entry, type));
            }
        }
        return networks;
    }

    /** @return whether the entry is an IPv4 address or network, or an IPv6 address with or without a prefix */
    private static boolean isAddressOrNetwork(String entry) {
        return isIPv4CIDR(entry) || isIPv4Address(entry)
                || (entry.contains(":") && InetAddresses.isInetAddress(entry.split("/")[0]));
    }

    /**
     * @return the broadcast (last) address of an IPv4 network, e.g. "10.0.1.255" for
     *         "10.0.1.0/24", or null when the text is not an IPv4 network
     */
    public static String getBroadcastAddress(String cidr) {
        if (cidr == null || !isIPv4CIDR(cidr)) {
            return null;
        }
        return longToIp(getRange(IpAddress.createFromCidr(cidr)).getRight());
    }
}
