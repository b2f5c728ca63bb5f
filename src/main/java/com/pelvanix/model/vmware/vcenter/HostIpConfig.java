/*
 * Holds one virtual nic's addressing: an IPv4 address and mask as strings, and an optional IPv6
 * block with a list of address entries.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host ip config object as the collector sends it, read from JSON.
 */
public class HostIpConfig {
    private String ipAddress;
    /**
     * Null unless set; the IPv6 entries inside it give the prefix length as a string, unlike the
     * int that route entries use.
     */
    private HostIpConfigIpV6AddressConfiguration ipV6Config;
    private String subnetMask;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public HostIpConfigIpV6AddressConfiguration getIpV6Config() {
        return ipV6Config;
    }

    public void setIpV6Config(HostIpConfigIpV6AddressConfiguration ipV6Config) {
        this.ipV6Config = ipV6Config;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
}
