package com.pelvanix.model.hp.oneview;

/**
 * A HP (c7000, Virtual Connect, OneView) object as the collector sends it (read from JSON).
 */
public class HPOVDeviceNeighbor {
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
