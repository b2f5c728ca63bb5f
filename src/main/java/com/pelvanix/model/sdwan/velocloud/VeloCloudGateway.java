/*
 * Holds a gateway as an IP address and a logical id, both null until their setters run, with no
 * other fields of its own.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.BaseDataEntity;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudGateway extends BaseDataEntity {
    private IpAddress ipAddress;
    private String logicalId;

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }
}
