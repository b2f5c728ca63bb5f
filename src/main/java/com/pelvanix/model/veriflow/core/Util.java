package com.pelvanix.model.veriflow.core;

import java.util.Locale;

/**
 * Address and interface-name helpers of the path-verification device model. Prefixes are IPv4
 * "address/length" strings; an address without a length is a host prefix (/32).
 */
public final class Util {

    private Util() {
    }

    /**
     * Splits a prefix into its address and its dotted netmask, e.g. "10.0.1.5/24" gives
     * ["10.0.1.5", "255.255.255.0"]; an address without a length gets "255.255.255.255".
     */
    public static String[] cidrPrefixToAddressAndMask(String prefix) {
        String[] parts = prefix.trim().split("/");
        int length = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
        return new String[] {parts[0].trim(), toDotted(maskOf(length))};
    }

    /**
     * A prefix in normal form "a.b.c.d/n": an address without a length gets /32; null stays null.
     */
    public static String normalizePrefix(String prefix) {
        if (prefix == null || prefix.trim().isEmpty()) {
            return prefix;
        }
        String p = prefix.trim();
        return p.contains("/") ? p : p + "/32";
    }

    /**
     * The network of a prefix, e.g. "10.0.1.5/24" gives "10.0.1.0/24"; null for null or an address
     * that does not parse.
     */
    public static String maskedPrefix(String prefix) {
        if (prefix == null) {
            return null;
        }
        String[] parts = normalizePrefix(prefix).split("/");
        try {
            int length = Integer.parseInt(parts[1]);
            return toDotted(toInt(parts[0]) & maskOf(length)) + "/" + length;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return true when a prefix names one host: no length, or length 32
     */
    public static boolean prefixIsExactMatch(String prefix) {
        String p = prefix.trim();
        return !p.contains("/") || p.endsWith("/32");
    }

    /**
     * @return true when the address (or prefix) lies inside the subnet, e.g. ("10.0.1.5",
     *         "10.0.0.0/16") is true; false when either does not parse as IPv4
     */
    public static boolean isInSubnet(String address, String subnet) {
        if (address == null || subnet == null || !subnet.contains("/")) {
            return false;
        }
        try {
            String[] s = subnet.trim().split("/");
            int mask = maskOf(Integer.parseInt(s[1]));
            int ip = toInt(address.trim().split("/")[0]);
            return (ip & mask) == (toInt(s[0]) & mask);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A MAC address in the form "aa:bb:cc:dd:ee:ff" (lower case, colon separated) from any of the
     * usual forms: "AA-BB-CC-DD-EE-FF", "aabb.ccdd.eeff", "aabbccddeeff"; null stays null.
     */
    public static String convertMacAddress(String mac) {
        if (mac == null) {
            return null;
        }
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
        if (hex.length() != 12) {
            return mac.toLowerCase(Locale.ROOT);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * @return true for a port-channel / aggregate interface name: "Port-channel1", "po1", "ae0",
     *         "bond0"
     */
    public static boolean isPortChannel(String interfaceName) {
        return interfaceName != null
                && interfaceName.trim().matches("(?i)^(port-channel|po|ae|bond)\\s*\\d+(\\.\\d+)?$");
    }

    /**
     * The interface a sub-interface belongs to, e.g. "ae0.100" gives "ae0"; other names stay.
     */
    public static String subInterfaceToInterfaceName(String interfaceName) {
        int dot = interfaceName.lastIndexOf('.');
        return dot > 0 ? interfaceName.substring(0, dot) : interfaceName;
    }

    private static int maskOf(int length) {
        if (length < 0 || length > 32) {
            throw new IllegalArgumentException("Prefix length out of range: " + length);
        }
        return length == 0 ? 0 : -1 << (32 - length);
    }

    private static int toInt(String address) {
        String[] octets = address.split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        int value = 0;
        for (String octet : octets) {
            int o = Integer.parseInt(octet.trim());
            if (o < 0 || o > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | o;
        }
        return value;
    }

    private static String toDotted(int value) {
        return ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff) + "." + ((value >>> 8) & 0xff) + "." + (value & 0xff);
    }

    /**
     * The fewest prefixes that cover exactly the IPv4 addresses from start to end (inclusive),
     * in order, e.g. ("10.0.0.0", "10.0.0.5") gives ["10.0.0.0/30", "10.0.0.4/31"].
     */
    public static java.util.List<String> prefixListFromIpRange(String start, String end) {
        long from = toLong(start);
        long to = toLong(end);
        if (from > to) {
            throw new IllegalArgumentException("Range start " + start + " is after its end " + end);
        }
        java.util.List<String> prefixes = new java.util.ArrayList<>();
        while (from <= to) {
            int size = from == 0 ? 32 : Long.numberOfTrailingZeros(from);
            size = Math.min(size, 32);
            while (size > 0 && from + (1L << size) - 1 > to) {
                size--;
            }
            prefixes.add(toDotted((int) from) + "/" + (32 - size));
            from += 1L << size;
        }
        return prefixes;
    }

    private static long toLong(String address) {
        String[] octets = address.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long value = 0;
        for (String octet : octets) {
            int b = Integer.parseInt(octet);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | b;
        }
        return value;
    }
}
