package com.pelvanix.model.sdwan.velocloud;

public class VeloCloudSegment {
    private String id;
    private String vendorId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
