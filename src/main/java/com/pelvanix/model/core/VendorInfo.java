package com.pelvanix.model.core;

/**
 * A vendor info, as part of the model.
 */
public class VendorInfo {
    private String vendor;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
