package com.pelvanix.model.core;

/**
 * Entity: IP collection data.
 */
public class IPCollectionData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IPCollectionData.config";

    private String ipsRawValue;
    private java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> numericRanges = new java.util.LinkedHashSet<>();

    public String getIpsRawValue() {
        return ipsRawValue;
    }

    public void setIpsRawValue(String ipsRawValue) {
        this.ipsRawValue = ipsRawValue;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setNumericRanges(java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> numericRanges) {
        this.numericRanges = numericRanges;
    }

    /** The numeric ranges in JSON: each range message as its serialized bytes. */
    @com.fasterxml.jackson.annotation.JsonProperty("numericRanges")
    java.util.List<byte[]> getNumericRangeBytes() {
        java.util.List<byte[]> bytes = new java.util.ArrayList<>();
        if (numericRanges != null) {
            for (com.pelvanix.model.denormalized.IPNumericRange range : numericRanges) {
                bytes.add(range.toByteArray());
            }
        }
        return bytes;
    }

    @com.fasterxml.jackson.annotation.JsonProperty("numericRanges")
    void setNumericRangeBytes(java.util.List<byte[]> bytes) throws com.google.protobuf.InvalidProtocolBufferException {
        numericRanges = new java.util.LinkedHashSet<>();
        if (bytes != null) {
            for (byte[] range : bytes) {
                numericRanges.add(com.pelvanix.model.denormalized.IPNumericRange.parseFrom(range));
            }
        }
    }

    /**
     * @return whether the raw value is a list of IPv4 addresses, networks and ranges ("10.0.0.1,
     *         10.0.1.0/24, 10.0.2.1-10.0.2.9") with at least one entry and nothing else
     */
    public static boolean canParseRawIPs(String rawIps) {
        try {
            return !com.pelvanix.model.core.utils.IpAddressUtils.parseIpRanges(rawIps, false).isEmpty();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Clears the addresses the store program fills; the identity stays. */
    public void resetPrimaryData() {
        ipsRawValue = null;
        numericRanges = new java.util.LinkedHashSet<>();
    }
}
