package com.pelvanix.model.core;

/**
 * Entity: ip V6 address.
 */
public class IpV6Address extends IpAddress {

    /** An IPv6 address with its prefix length; ENDPOINT at the full 128, SUBNET below. */
    public static IpV6Address create(String ipAddress, int prefixLength) {
        IpV6Address ip = new IpV6Address();
        ip.init(ipAddress, prefixLength, defaultType(ipAddress, prefixLength));
        return ip;
    }
}
