package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.BaseDataEntity;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudGateway extends BaseDataEntity {
    private String ipAddress;
    private String logicalId;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }
}
