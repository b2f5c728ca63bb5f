/*
 * Holds a virtual router port entity: the device it belongs to, its IP addresses, its physical
 * address, and References to a numbered interface and a switch port base. Every member is a plain
 * getter or setter. The IP address set starts empty in insertion order, and setIpAddresses stores
 * the caller's set itself.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: virtual router port.
 */
public class VirtualRouterPort extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualRouterPort.config";

    private Reference device;
    /**
     * Duplicates are judged by IpAddress equality, and insertion order is kept.
     */
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private Reference numberedInterface;
    /**
     * Kept as a plain string; no format is checked.
     */
    private String physicalAddress;
    /**
     * Points to the switch port base by Reference rather than embedding it.
     */
    private Reference switchPortBase;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getNumberedInterface() {
        return numberedInterface;
    }

    public void setNumberedInterface(Reference numberedInterface) {
        this.numberedInterface = numberedInterface;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public Reference getSwitchPortBase() {
        return switchPortBase;
    }

    public void setSwitchPortBase(Reference switchPortBase) {
        this.switchPortBase = switchPortBase;
    }
}
