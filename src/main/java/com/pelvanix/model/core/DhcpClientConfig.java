/*
 * Holds whether DHCP is on and the lease details; the lease object is null until set and is not
 * cleared when the flag is set to false.
 */
package com.pelvanix.model.core;

/**
 * A dhcp client config, as part of the model.
 */
public class DhcpClientConfig {
    private boolean dhcp;
    private DhcpLeaseInfoClient dhcpLeaseInfo;

    public boolean getDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public DhcpLeaseInfoClient getDhcpLeaseInfo() {
        return dhcpLeaseInfo;
    }

    public void setDhcpLeaseInfo(DhcpLeaseInfoClient dhcpLeaseInfo) {
        this.dhcpLeaseInfo = dhcpLeaseInfo;
    }
}
