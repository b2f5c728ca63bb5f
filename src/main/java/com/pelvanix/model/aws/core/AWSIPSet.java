package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSet extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSet.config";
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
