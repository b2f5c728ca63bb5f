package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

public class DeviceNeighborInfo extends BaseDataEntity {
    private String deviceId;
    private String localPortId;
    private String neighborPortId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLocalPortId() {
        return localPortId;
    }

    public void setLocalPortId(String localPortId) {
        this.localPortId = localPortId;
    }

    public String getNeighborPortId() {
        return neighborPortId;
    }

    public void setNeighborPortId(String neighborPortId) {
        this.neighborPortId = neighborPortId;
    }
}
