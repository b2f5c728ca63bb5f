package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSet extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSet.config";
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
