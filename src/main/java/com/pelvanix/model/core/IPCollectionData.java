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

    public java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> numericRanges) {
        this.numericRanges = numericRanges;
    }
}
