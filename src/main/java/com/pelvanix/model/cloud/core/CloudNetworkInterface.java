package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class CloudNetworkInterface extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudNetworkInterface.config";
    private Reference goTransEntity;
    private String physicalAddress;
    private String provisionedState;
    private String region;

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
