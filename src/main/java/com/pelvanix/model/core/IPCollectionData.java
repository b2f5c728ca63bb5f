package com.pelvanix.model.core;

/**
 * Entity: IP collection data.
 */
public class IPCollectionData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IPCollectionData.config";

    private String ipsRawValue;
    private String numericRanges;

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
}
