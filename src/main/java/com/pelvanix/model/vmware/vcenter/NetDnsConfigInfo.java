/*
 * Holds DNS settings as plain properties. Both lists start empty, so their getters return an empty
 * list, not null, until a setter replaces them.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter net dns config info object as the collector sends it, read from JSON.
 */
public class NetDnsConfigInfo {
    /**
     * Primitive, so a value that was never set reads as false.
     */
    private boolean dhcp;
    private String domainName;
    private List<String> ipAddress = new ArrayList<>();
    private List<String> searchDomain = new ArrayList<>();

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

    /**
     * Returns the stored list itself, so a caller adding to it changes this object.
     */
    public List<String> getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(List<String> ipAddress) {
        this.ipAddress = ipAddress;
    }

    public List<String> getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(List<String> searchDomain) {
        this.searchDomain = searchDomain;
    }
}
