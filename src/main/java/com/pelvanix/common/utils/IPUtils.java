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
}
