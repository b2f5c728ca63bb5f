package com.pelvanix.model.sdwan.velocloud;

public class VeloCloudEnterprise {
    private String vendorId;

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
