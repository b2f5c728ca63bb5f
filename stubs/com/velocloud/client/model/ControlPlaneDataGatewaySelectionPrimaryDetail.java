// Stand-in for com.velocloud.client.model.ControlPlaneDataGatewaySelectionPrimaryDetail, a model
// class of the SD-WAN orchestrator client, which no registry serves: a data holder with only the
// members the project calls; what is set is what is read back.
package com.velocloud.client.model;

public class ControlPlaneDataGatewaySelectionPrimaryDetail {

    private String logicalId;
    private String name;
    private String ipAddress;

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
