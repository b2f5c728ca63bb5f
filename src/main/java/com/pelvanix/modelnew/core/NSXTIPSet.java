package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXTIPSet extends BaseDataEntity {
    private String numericRanges;

    public String getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(String numericRanges) {
        this.numericRanges = numericRanges;
    }
}
