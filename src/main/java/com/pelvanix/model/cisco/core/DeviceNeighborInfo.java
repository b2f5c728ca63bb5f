/*
 * Value object compared by content: equals and hashCode use the same three strings, so infos can
 * be deduplicated in hash sets and maps.
 */
package com.pelvanix.model.cisco.core;

/**
 * A CDP/LLDP neighbor of a switch: the neighbor device, the local port and the neighbor's port.
 * Two infos are equal when all three are.
 */
public class DeviceNeighborInfo {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and rejects null, since null instanceof anything is
        // false.
        if (!(o instanceof DeviceNeighborInfo)) {
            return false;
        }
        DeviceNeighborInfo other = (DeviceNeighborInfo) o;
        // Objects.equals treats two nulls as equal, so two infos with every field unset compare
        // equal.
        return java.util.Objects.equals(deviceId, other.deviceId) && java.util.Objects.equals(localPortId, other.localPortId)
                && java.util.Objects.equals(neighborPortId, other.neighborPortId);
    }

    @Override
    public int hashCode() {
        // The hash follows the mutable fields, so changing one while the info sits in a HashSet or
        // is a HashMap key strands it there.
        return java.util.Objects.hash(deviceId, localPortId, neighborPortId);
    }
}
