package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;

public class BaseSecurityGroupEntity {
    private NSXEntity vendorObject;

    public NSXEntity getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(NSXEntity vendorObject) {
        this.vendorObject = vendorObject;
    }
}
