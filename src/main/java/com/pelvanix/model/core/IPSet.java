/*
 * Models an IP set whose members come from one comma-separated raw string. setIpsRawValue parses
 * that string once and replaces three derived fields from it: the range of every entry, the single
 * addresses and networks as IpAddress values, and the numeric ranges. contains() then reads the
 * first two of these. The numeric ranges move to and from JSON as serialized protobuf messages
 * through the package-private byte accessors, while the public accessors are hidden from Jackson.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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
    /**
     * Unlike the other collections, this is a List, so it keeps duplicates and the order that
     * convertToIPIpNumericRanges produced.
     */
    private List<IPNumericRange> numericRanges = new ArrayList<>();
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

    /**
     * Sets the raw list ("10.0.0.1,10.0.1.0/24,10.0.2.1-10.0.2.9") and, parsed from it, the set's
     * single addresses and networks, the ranges of all its entries and their numeric ranges.
     */
    public void setIpsRawValue(String ipsRawValue) {
        // The raw value is stored before parsing, so if parsing throws, the new string stands
        // beside the derived fields of the previous one.
        this.ipsRawValue = ipsRawValue;
        Set<IpAddressRange> ranges = IpAddressUtils.parseIpRanges(ipsRawValue);
        Set<IpAddress> addresses = new LinkedHashSet<>();
        for (IpAddressRange range : ranges) {
            if (!range.getIpRangeString().contains("-")) {
                addresses.add(IpAddress.createFromCidr(range.getIpRangeString()));
            }
        }
        this.ipAddressRanges = ranges;
        this.ipAddresses = addresses;
        this.numericRanges = IpAddressUtils.convertToIPIpNumericRanges(ranges);
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public List<IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setNumericRanges(List<IPNumericRange> numericRanges) {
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
        // A null address, or one whose address string is null, is never a member.
        if (ip == null || ip.getIpAddress() == null) {
            return false;
        }
        for (IpAddress member : ipAddresses) {
            // Checks exact matches and addresses inside a member network first, and this loop
            // serves any address family.
            if (member.equals(ip) || IpAddressUtils.isInRange(ip.getIpAddress(), member)) {
                return true;
            }
        }
        // Ranges are compared only for IPv4, so an IPv6 address that no member matched ends here
        // with false.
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

    /** The numeric ranges in JSON: each range message as its serialized bytes. */
    @com.fasterxml.jackson.annotation.JsonProperty("numericRanges")
    List<byte[]> getNumericRangeBytes() {
        // A null list yields an empty list, and Jackson writes each byte array as a base64 string.
        List<byte[]> bytes = new ArrayList<>();
        if (numericRanges != null) {
            for (IPNumericRange range : numericRanges) {
                bytes.add(range.toByteArray());
            }
        }
        return bytes;
    }

    @com.fasterxml.jackson.annotation.JsonProperty("numericRanges")
    void setNumericRangeBytes(List<byte[]> bytes) throws com.google.protobuf.InvalidProtocolBufferException {
        // Always starts a fresh list, so a null or empty input leaves no ranges. A malformed entry
        // throws InvalidProtocolBufferException partway through and keeps the ranges parsed before
        // it.
        numericRanges = new ArrayList<>();
        if (bytes != null) {
            for (byte[] range : bytes) {
                numericRanges.add(IPNumericRange.parseFrom(range));
            }
        }
    }
}
