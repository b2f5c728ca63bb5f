package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.List;

/**
 * The NSX nsx record entity object as the collector sends it, read from JSON.
 */
public class NSXRecordEntity extends NSXEntity<List<RecordEntity>> {
    private String controllerIpAddress;

    public String getControllerIpAddress() {
        return controllerIpAddress;
    }

    public void setControllerIpAddress(String controllerIpAddress) {
        this.controllerIpAddress = controllerIpAddress;
    }
}
