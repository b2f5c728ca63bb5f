package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical vendor object of the config store.
 */
public class NSXTIPSet extends BaseDataEntity {
    private String numericRanges;

    public String getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(String numericRanges) {
        this.numericRanges = numericRanges;
    }
}
