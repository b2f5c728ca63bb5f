package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: IP set.
 */
public class IPSet extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IPSet.config";
    private Set<Reference> allAncestors = new LinkedHashSet<>();
    private Set<IpAddressRange> ipAddressRanges = new LinkedHashSet<>();
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private String ipsRawValue;
    private String numericRanges;
    private Set<Reference> parentSecurityGroups = new LinkedHashSet<>();
    private ScopeType scopeType;

    public Set<Reference> getAllAncestors() {
        return allAncestors;
    }

    public void setAllAncestors(Set<Reference> allAncestors) {
        this.allAncestors = allAncestors;
    }

    public Set<IpAddressRange> getIpAddressRanges() {
        return ipAddressRanges;
    }

    public void setIpAddressRanges(Set<IpAddressRange> ipAddressRanges) {
        this.ipAddressRanges = ipAddressRanges;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public String getIpsRawValue() {
        return ipsRawValue;
    }

    public void setIpsRawValue(String ipsRawValue) {
        this.ipsRawValue = ipsRawValue;
    }

    public String getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(String numericRanges) {
        this.numericRanges = numericRanges;
    }

    public Set<Reference> getParentSecurityGroups() {
        return parentSecurityGroups;
    }

    public void setParentSecurityGroups(Set<Reference> parentSecurityGroups) {
        this.parentSecurityGroups = parentSecurityGroups;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
