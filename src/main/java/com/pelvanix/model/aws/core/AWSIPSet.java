/*
 * Holds an IP set both as the raw text of its addresses and as a list of numeric ranges; the two
 * are set separately, so nothing here keeps them in step.
 */
package com.pelvanix.model.aws.core;

import java.util.List;
import java.util.ArrayList;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSet extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSet.config";
    private String ipsRawValue;
    /**
     * A List, so duplicates and order are kept as given.
     */
    private List<IPNumericRange> numericRanges = new ArrayList<>();

    public String getIpsRawValue() {
        return ipsRawValue;
    }

    public void setIpsRawValue(String ipsRawValue) {
        this.ipsRawValue = ipsRawValue;
    }

    public List<IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(List<IPNumericRange> numericRanges) {
        this.numericRanges = numericRanges;
    }
}
