package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

public class UnderlayHealthEntity extends BaseDataEntity {
    private NSXManagerRuntime dataObject;
    private String vendorObject;

    public NSXManagerRuntime getDataObject() {
        return dataObject;
    }

    public void setDataObject(NSXManagerRuntime dataObject) {
        this.dataObject = dataObject;
    }

    public String getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(String vendorObject) {
        this.vendorObject = vendorObject;
    }
}
