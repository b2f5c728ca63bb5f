package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANAddressData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANAddressData.config";
    private String description;
    private Reference deviceGroup;
    private String fqdn;
    private String ipsRawValue;
    private java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> numericRanges = new java.util.LinkedHashSet<>();
    private boolean shared;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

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

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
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
}
