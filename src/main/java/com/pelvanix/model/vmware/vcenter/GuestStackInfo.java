package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter guest stack info object as the collector sends it, read from JSON.
 */
public class GuestStackInfo {
    private NetDnsConfigInfo dnsConfig;
    private NetIpRouteConfigInfoIpRoute ipRouteConfig;

    public NetDnsConfigInfo getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(NetDnsConfigInfo dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public NetIpRouteConfigInfoIpRoute getIpRouteConfig() {
        return ipRouteConfig;
    }

    public void setIpRouteConfig(NetIpRouteConfigInfoIpRoute ipRouteConfig) {
        this.ipRouteConfig = ipRouteConfig;
    }
}
