package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical netopa opaque config as the programs store it in the config store.
 */
public class NetopaOpaqueConfig extends BaseDataEntity {
    private String collectorIp;
    private Integer collectorPort;

    public String getCollectorIp() {
        return collectorIp;
    }

    public void setCollectorIp(String collectorIp) {
        this.collectorIp = collectorIp;
    }

    public Integer getCollectorPort() {
        return collectorPort;
    }

    public void setCollectorPort(Integer collectorPort) {
        this.collectorPort = collectorPort;
    }
}
