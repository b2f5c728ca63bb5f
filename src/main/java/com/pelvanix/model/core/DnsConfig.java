/*
 * Holds a DNS setting as plain mutable state: a domain name, a flag for whether it came from DHCP,
 * and two insertion-ordered sets of addresses and search domains.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A dns config, as part of the model.
 */
public class DnsConfig {
    private boolean acquiredFromDhcp;
    private String domainName;
    /**
     * A LinkedHashSet keeps entries in the order they were added and drops duplicates, and the
     * getter hands out this live set so callers can add to it directly.
     */
    private Set<String> ipAddress = new LinkedHashSet<>();
    private Set<String> searchDomain = new LinkedHashSet<>();

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Set<String> getIpAddress() {
        return ipAddress;
    }

    /**
     * Replaces the set wholesale; if null is passed, the getter returns null afterwards.
     */
    public void setIpAddress(Set<String> ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Set<String> getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(Set<String> searchDomain) {
        this.searchDomain = searchDomain;
    }

    public boolean isAcquiredFromDhcp() {
        return acquiredFromDhcp;
    }

    public void setAcquiredFromDhcp(boolean acquiredFromDhcp) {
        this.acquiredFromDhcp = acquiredFromDhcp;
    }
}
