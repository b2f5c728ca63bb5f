package com.pelvanix.model.vmware.nsx.core;

public class NSXAppliancesEntity {
    private String vendorObject;

    public String getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(String vendorObject) {
        this.vendorObject = vendorObject;
    }
}
