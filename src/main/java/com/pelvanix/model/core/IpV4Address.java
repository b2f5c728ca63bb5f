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

    /** @return the address as an IPv4 address: itself when it is one, else a copy with all its fields */
    public static IpV4Address of(IpAddress ip) {
        if (ip instanceof IpV4Address) {
            return (IpV4Address) ip;
        }
        IpV4Address v4 = new IpV4Address();
        v4.setIpAddress(ip.getIpAddress());
        v4.setPrefixLength(ip.getPrefixLength());
        v4.setIpAddressType(ip.getIpAddressType());
        v4.setNetworkAddress(ip.getNetworkAddress());
        v4.setBroadCast(ip.isBroadCast());
        v4.setDefault(ip.isDefault());
        v4.setDhcpClientConfig(ip.getDhcpClientConfig());
        v4.setLinkLocal(ip.isLinkLocal());
        v4.setMulticast(ip.isMulticast());
        v4.setSelf(ip.isSelf());
        v4.setSource(ip.getSource());
        return v4;
    }
}
