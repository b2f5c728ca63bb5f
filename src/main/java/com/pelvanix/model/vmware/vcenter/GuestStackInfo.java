package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter guest stack info object as the collector sends it, read from JSON.
 */
public class GuestStackInfo {
    private NetDnsConfigInfo dnsConfig;
    private NetIpRouteConfigInfo ipRouteConfig;

    public NetDnsConfigInfo getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(NetDnsConfigInfo dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public NetIpRouteConfigInfo getIpRouteConfig() {
        return ipRouteConfig;
    }

    public void setIpRouteConfig(NetIpRouteConfigInfo ipRouteConfig) {
        this.ipRouteConfig = ipRouteConfig;
    }
}
