/*
 * Holds a host's DNS settings as plain fields with no checks: server addresses, a DHCP flag,
 * domain and host names, and search domains.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter host dns config object as the collector sends it, read from JSON.
 */
public class HostDnsConfig {
    /**
     * Starts as an empty list, so the getter returns non-null until a setter stores another list,
     * which may be null; the getter hands out that live list, not a copy.
     */
    private List<String> address = new ArrayList<>();
    /**
     * A primitive, so it reads false until set, and an absent value looks the same as false.
     */
    private boolean dhcp;
    private String domainName;
    private String hostName;
    private List<String> searchDomain = new ArrayList<>();

    public List<String> getAddress() {
        return address;
    }

    public void setAddress(List<String> address) {
        this.address = address;
    }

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

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public List<String> getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(List<String> searchDomain) {
        this.searchDomain = searchDomain;
    }
}
