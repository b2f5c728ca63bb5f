package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerClusterDataEntity;

public class NSXControllerClusterEntity extends BaseDataEntity {
    private NSXControllerClusterDataEntity vendorObject;

    public NSXControllerClusterDataEntity getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(NSXControllerClusterDataEntity vendorObject) {
        this.vendorObject = vendorObject;
    }
}
