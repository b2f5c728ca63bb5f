package com.pelvanix.model;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import java.util.LinkedHashSet;

/**
 * Sets the addresses of a router interface the way the store programs fill them in from a
 * device's configuration, and tells the kinds of router interface apart.
 */
public final class RouterInterfaceHelper {

    private RouterInterfaceHelper() {
    }

    /**
     * Readies an interface read from the store to take the addresses of the current configuration:
     * the interface keeps everything else but gets new, empty address sets and no primary address,
     * so that addresses no longer configured are dropped and the stored object's sets are not
     * changed in place.
     */
    public static void cloneWithIp(RouterInterface routerInterface) {
        routerInterface.setIPv4Address(null);
        routerInterface.setIPv4Addresses(new LinkedHashSet<>());
        routerInterface.setIpAddresses(new LinkedHashSet<>());
    }

    /**
     * Makes the address the interface's primary address (an endpoint) and adds it to its
     * addresses; an IPv4 address is also set as the interface's IPv4 address.
     */
    public static void addIpAddress(String ipAddress, int prefixLength, RouterInterface routerInterface) {
        IpAddress ip = IpAddress.create(ipAddress, prefixLength, IPAddressType.ENDPOINT);
        addTo(routerInterface, ip);
        if (IpAddress.isIpV4(ipAddress)) {
            IpV4Address v4 = IpV4Address.create(ipAddress, prefixLength);
            v4.setIpAddressType(IPAddressType.ENDPOINT);
            routerInterface.setIPv4Address(v4);
            if (routerInterface.getIPv4Addresses() == null) {
                routerInterface.setIPv4Addresses(new LinkedHashSet<>());
            }
            routerInterface.getIPv4Addresses().add(v4);
        }
    }

    /**
     * Adds an address to the interface's addresses without making it the primary one.
     */
    public static void addSecondaryIpAddress(IpAddress ipAddress, RouterInterface routerInterface) {
        addTo(routerInterface, ipAddress);
    }

    private static void addTo(RouterInterface routerInterface, IpAddress ip) {
        if (routerInterface.getIpAddresses() == null) {
            routerInterface.setIpAddresses(new LinkedHashSet<>());
        }
        routerInterface.getIpAddresses().add(ip);
    }

    public static void setLoadBalancedIPAddress(IpAddress ipAddress, RouterInterface routerInterface) {
        routerInterface.setLoadBalancedIpAddress(ipAddress);
    }

    /**
     * @param ipAddress an address without prefix length, taken as a single endpoint
     */
    public static void setLoadBalancedIPAddress(String ipAddress, RouterInterface routerInterface) {
        routerInterface.setLoadBalancedIpAddress(endpoint(ipAddress));
    }

    public static void removeLoadBalancedIPAddress(RouterInterface routerInterface) {
        routerInterface.setLoadBalancedIpAddress(null);
    }

    public static void setLoadBalancedSecondaryIPAddress(IpAddress ipAddress, RouterInterface routerInterface) {
        routerInterface.setLoadBalancedSecondaryIpAddress(ipAddress);
    }

    /**
     * @param ipAddress an address without prefix length, taken as a single endpoint
     */
    public static void setLoadBalancedSecondaryIPAddress(String ipAddress, RouterInterface routerInterface) {
        routerInterface.setLoadBalancedSecondaryIpAddress(endpoint(ipAddress));
    }

    public static void removeLoadBalancedSecondaryIPAddress(RouterInterface routerInterface) {
        routerInterface.setLoadBalancedSecondaryIpAddress(null);
    }

    private static IpAddress endpoint(String ipAddress) {
        return IpAddress.create(ipAddress, IpAddress.isIpV6(ipAddress) ? 128 : 32, IPAddressType.ENDPOINT);
    }

    public static boolean isPhysicalRouterInterface(RouterInterface routerInterface) {
        return ModelUtils.isPhysicalRouterNic(routerInterface);
    }

    public static boolean isEdgeRouterInterface(RouterInterface routerInterface) {
        return ModelUtils.isEdgeRouterNic((com.pelvanix.model.core.NumberedNetworkInterface) routerInterface);
    }

    public static boolean isDistributedRouterInterface(RouterInterface routerInterface) {
        return ModelUtils.isDistributedRouterNic(routerInterface);
    }
}
