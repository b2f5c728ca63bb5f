package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter net dns config info object as the collector sends it, read from JSON.
 */
public class NetDnsConfigInfo {
    private boolean dhcp;
    private String domainName;
    private String ipAddress;
    private String searchDomain;

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(String searchDomain) {
        this.searchDomain = searchDomain;
    }
}
