package com.pelvanix.model.vmware.nsx.v4_0;

public class NSXRecordEntity extends NSXEntity<Object> {
    private String controllerIpAddress;

    public String getControllerIpAddress() {
        return controllerIpAddress;
    }

    public void setControllerIpAddress(String controllerIpAddress) {
        this.controllerIpAddress = controllerIpAddress;
    }
}
