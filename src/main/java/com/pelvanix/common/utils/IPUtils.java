package com.pelvanix.common.utils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * IPv4 arithmetic on addresses held as numbers.
 */
public final class IPUtils {

    private IPUtils() {
    }

    /**
     * @return the first and last address of the subnet of the address and prefix length, e.g.
     * (10.1.2.3, 24) gives (10.1.2.0, 10.1.2.255)
     */
    public static Pair<Long, Long> getSubnetRange(Long address, Integer prefixLength) {
        int prefix = Math.max(0, Math.min(32, prefixLength));
        long mask = prefix == 0 ? 0L : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long start = address & mask;
        return Pair.of(start, start | (~mask & 0xFFFFFFFFL));
    }

    /**
     * @return (true, the address as a number) when the text is a dotted IPv4 address such as
     * "10.1.2.3", else (false, null)
     */
    public static Pair<Boolean, Long> isIpV4Address(String text) {
        Long address = parseIpV4(text);
        return Pair.of(address != null, address);
    }

    /**
     * @return (network address as a number, prefix length) of an IPv4 CIDR such as "10.1.2.0/24";
     * a plain address counts as /32; null when the text does not parse
     */
    public static Pair<Long, Integer> parseIPV4Subnet(String cidr) {
        if (cidr == null) {
            return null;
        }
        int slash = cidr.indexOf('/');
        Long address = parseIpV4(slash < 0 ? cidr.trim() : cidr.substring(0, slash).trim());
        if (address == null) {
            return null;
        }
        int prefix = 32;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (prefix < 0 || prefix > 32) {
                return null;
            }
        }
        return Pair.of(address, prefix);
    }

    private static Long parseIpV4(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        long address = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                return null;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return null;
            }
            address = (address << 8) | octet;
        }
        return address;
    }
}
