package com.pelvanix.model.core;

import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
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
    private Set<IPNumericRange> numericRanges = new LinkedHashSet<>();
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

    public Set<IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(Set<IPNumericRange> numericRanges) {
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

    /**
     * @return true if the address is one of the set's addresses or lies in one of its networks or
     *         ranges
     */
    public boolean contains(IpAddress ip) {
        if (ip == null || ip.getIpAddress() == null) {
            return false;
        }
        for (IpAddress member : ipAddresses) {
            if (member.equals(ip) || IpAddressUtils.isInRange(ip.getIpAddress(), member)) {
                return true;
            }
        }
        if (!IpAddressUtils.isIPv4Address(ip.getIpAddress())) {
            return false;
        }
        int value = IpAddressUtils.ipToInt(ip.getIpAddress());
        long unsigned = value & 0xFFFFFFFFL;
        for (IpAddressRange range : ipAddressRanges) {
            if (unsigned >= (range.getStart() & 0xFFFFFFFFL) && unsigned <= (range.getEnd() & 0xFFFFFFFFL)) {
                return true;
            }
        }
        return false;
    }
}
