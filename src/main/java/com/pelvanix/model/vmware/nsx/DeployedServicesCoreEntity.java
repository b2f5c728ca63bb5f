package com.pelvanix.model.vmware.nsx;

import com.pelvanix.model.vmware.nsx.v4_0.DeployedServicesEntity;

public class DeployedServicesCoreEntity {
    private DeployedServicesEntity vendorObject;

    public DeployedServicesEntity getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(DeployedServicesEntity vendorObject) {
        this.vendorObject = vendorObject;
    }
}
