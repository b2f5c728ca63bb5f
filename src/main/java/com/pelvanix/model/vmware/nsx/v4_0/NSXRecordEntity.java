package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

public class NSXRecordEntity extends NSXEntity<Object> {
    private String controllerIpAddress;
    private List<RecordEntity> entity = new ArrayList<>();

    public String getControllerIpAddress() {
        return controllerIpAddress;
    }

    public void setControllerIpAddress(String controllerIpAddress) {
        this.controllerIpAddress = controllerIpAddress;
    }

    public List<RecordEntity> getEntity() {
        return entity;
    }

    public void setEntity(List<RecordEntity> entity) {
        this.entity = entity;
    }
}
