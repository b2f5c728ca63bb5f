package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: numbered network interface.
 */
public class NumberedNetworkInterface extends NetworkInterface {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NumberedNetworkInterface.config";
    private String lportAttachmentId;

    @com.fasterxml.jackson.annotation.JsonProperty("ipv4Address")
    private IpV4Address iPv4Address;
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private Reference layer2Network;
    private Reference lp;
    private String physicalAddress;

    /**
     * @return the interface's IPv4 address; unless set, its first IPv4 address among its addresses
     *         (a host's vmknic gets only those); null when it has none
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IpV4Address getIPv4Address() {
        if (iPv4Address != null) {
            return iPv4Address;
        }
        for (IpAddress address : ipAddresses) {
            if (address.getIpAddress() != null && IpAddress.isIpV4(address.getIpAddress())) {
                IpV4Address v4 = IpV4Address.create(address.getIpAddress(), address.getPrefixLength());
                v4.setIpAddressType(address.getIpAddressType());
                return v4;
            }
        }
        return null;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setIPv4Address(IpV4Address iPv4Address) {
        this.iPv4Address = iPv4Address;
    }

    /**
     * @return the IPv4 addresses among the interface's addresses (getIpAddresses), as the store
     *         programs set them; a new set each time: the addresses change through the addresses
     */
    @JsonIgnore
    public Set<IpV4Address> getIPv4Addresses() {
        Set<IpV4Address> iPv4Addresses = new LinkedHashSet<>();
        for (IpAddress ip : ipAddresses) {
            if (ip != null && IpAddress.isIpV4(ip.getIpAddress())) {
                iPv4Addresses.add(IpV4Address.of(ip));
            }
        }
        return iPv4Addresses;
    }

    /** Replaces the IPv4 addresses among the interface's addresses; the others stay. */
    @JsonIgnore
    public void setIPv4Addresses(Set<IpV4Address> iPv4Addresses) {
        Set<IpAddress> addresses = new LinkedHashSet<>();
        for (IpAddress ip : ipAddresses) {
            if (ip == null || !IpAddress.isIpV4(ip.getIpAddress())) {
                addresses.add(ip);
            }
        }
        if (iPv4Addresses != null) {
            addresses.addAll(iPv4Addresses);
        }
        this.ipAddresses = addresses;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Reference getLp() {
        return lp;
    }

    public void setLp(Reference lp) {
        this.lp = lp;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    /**
     * @return true if the value was there
     */
    public boolean removeIpAddress(IpAddress value) {
        return getIpAddresses().remove(value);
    }

    /** @return true if the address was not there yet */
    public boolean addIpAddress(IpAddress value) {
        return getIpAddresses().add(value);
    }

    /**
     * Adds an address given as "10.0.0.7/24", or as a bare address taken as a single endpoint.
     */
    public void addIpAddress(String ipAddress) {
        getIpAddresses().add(IpAddress.createFromCidr(ipAddress));
    }

    public String getLportAttachmentId() {
        return lportAttachmentId;
    }

    public void setLportAttachmentId(String lportAttachmentId) {
        this.lportAttachmentId = lportAttachmentId;
    }
}
