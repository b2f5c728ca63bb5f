package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A dns config, as part of the model.
 */
public class DnsConfig {
    private Set<String> ipAddress = new LinkedHashSet<>();
    private Set<String> searchDomain = new LinkedHashSet<>();

    public Set<String> getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(Set<String> ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Set<String> getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(Set<String> searchDomain) {
        this.searchDomain = searchDomain;
    }
}
