/*
 * Holds the settings of one host virtual nic: its distributed switch port connection, its IP
 * setup, its MAC address as a string and its MTU.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host virtual nic spec object as the collector sends it, read from JSON.
 */
public class HostVirtualNicSpec {
    /**
     * Null unless set, as is ip.
     */
    private DistributedVirtualSwitchPortConnection distributedVirtualPort;
    private HostIpConfig ip;
    private String mac;
    /**
     * An Integer, so null means unset rather than 0, and unboxing a null value throws
     * NullPointerException.
     */
    private Integer mtu;

    public DistributedVirtualSwitchPortConnection getDistributedVirtualPort() {
        return distributedVirtualPort;
    }

    public void setDistributedVirtualPort(DistributedVirtualSwitchPortConnection distributedVirtualPort) {
        this.distributedVirtualPort = distributedVirtualPort;
    }

    public HostIpConfig getIp() {
        return ip;
    }

    public void setIp(HostIpConfig ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }
}
