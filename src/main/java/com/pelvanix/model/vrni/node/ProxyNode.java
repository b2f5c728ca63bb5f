package com.pelvanix.model.vrni.node;

import com.pelvanix.model.core.IpAddress;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A collector (proxy) node of the product, with the IP addresses it sends from.
 */
public class ProxyNode extends InfraNode {
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }
}
