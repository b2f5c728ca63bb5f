package com.pelvanix.network.l3.forwarding;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.routing.Route;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * A route as a key of a routing table: its network (address and prefix length), next hop,
 * interface and leaked VRF. Two routes to the same network through different next hops are
 * different keys, so equal-cost routes stand side by side.
 */
public class RouteWrapper {
    private final Route route;
    private final byte[] network;
    private final int prefixLength;

    public RouteWrapper(Route route) {
        this.route = route;
        IpAddress ip = route.getNetworkIp() != null ? route.getNetworkIp()
                : IpAddress.createFromCidr(route.getNetwork());
        int prefix = ip.getPrefixLength();
        if (route.getNetworkIp() == null && route.getNetwork() != null && !route.getNetwork().contains("/")
                && route.getRouteMask() > 0) {
            prefix = route.getRouteMask();
        }
        try {
            this.network = InetAddress.getByName(ip.getIpAddress()).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Route network is not an address: " + ip.getIpAddress(), e);
        }
        this.prefixLength = prefix;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * @return the netmask of the route's network when the destination lies in it (so a longer
     * prefix gives a byte-wise greater result), else null
     */
    public InetAddress longestPrefixMatch(InetAddress destination) {
        byte[] dest = destination.getAddress();
        if (dest.length != network.length) {
            return null;
        }
        byte[] mask = new byte[network.length];
        int bits = prefixLength;
        for (int i = 0; i < mask.length; i++) {
            int take = Math.max(0, Math.min(8, bits));
            mask[i] = (byte) (0xff << (8 - take));
            bits -= 8;
        }
        for (int i = 0; i < mask.length; i++) {
            if ((dest[i] & mask[i]) != (network[i] & mask[i])) {
                return null;
            }
        }
        try {
            return InetAddress.getByAddress(mask);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteWrapper)) {
            return false;
        }
        RouteWrapper other = (RouteWrapper) o;
        return prefixLength == other.prefixLength
                && java.util.Arrays.equals(network, other.network)
                && Objects.equals(route.getNextHop(), other.route.getNextHop())
                && Objects.equals(route.getInterfaceName(), other.route.getInterfaceName())
                && Objects.equals(route.getLeakedVRF(), other.route.getLeakedVRF());
    }

    @Override
    public int hashCode() {
        return Objects.hash(java.util.Arrays.hashCode(network), prefixLength, route.getNextHop(),
                route.getInterfaceName(), route.getLeakedVRF());
    }

    @Override
    public String toString() {
        return route.getNetwork() + " via " + route.getNextHop()
                + (route.getInterfaceName() == null ? "" : " dev " + route.getInterfaceName());
    }
}
