package com.pelvanix.model.core;

/**
 * An IPv4 address with its prefix length.
 */
public class IpV4Address extends IpAddress {
    public static IpV4Address create(String ipAddress, int prefixLength) {
        IpV4Address ip = new IpV4Address();
        ip.init(ipAddress, prefixLength, defaultType(ipAddress, prefixLength));
        return ip;
    }
}
