package com.pelvanix.model.core;

import com.google.common.net.InetAddresses;
import com.pelvanix.model.core.utils.IpAddressUtils;
import java.net.InetAddress;

/**
 * A ip route entry, as part of the model.
 */
public class IpRouteEntry {
    private String interfaceName;
    private String network;
    private String nextHop;
    private int prefixLength;

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNextHop() {
        return nextHop;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    /**
     * @return the netmask of the route when the destination lies in the route's network, for
     *         comparing matches by prefix length; null when it does not, or when the route's network
     *         is not an IPv4 address
     */
    public InetAddress getPrefixMatch(IpV4Address destination) {
        if (network == null || destination == null || !IpAddressUtils.isIPv4Address(network)
                || !IpAddressUtils.isInRange(destination.getIpAddress(), IpAddress.create(network, prefixLength))) {
            return null;
        }
        long mask = prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        return InetAddresses.forString(IpAddressUtils.longToIp(mask));
    }
}
