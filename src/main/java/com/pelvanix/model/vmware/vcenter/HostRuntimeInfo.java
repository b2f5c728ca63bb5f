/*
 * Holds a host's live status: connection and power state as enums, a maintenance flag, and the
 * per-stack network runtime entries.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host runtime info object as the collector sends it, read from JSON.
 */
public class HostRuntimeInfo {
    /**
     * When Jackson reads it, the text goes through HostSystemConnectionState.fromValue, which
     * returns the constant whose value matches and throws IllegalArgumentException for any other
     * string; the power state works the same way.
     */
    private HostSystemConnectionState connectionState;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean inMaintenanceMode;
    private HostRuntimeInfoNetworkRuntimeInfo networkRuntimeInfo;
    private HostSystemPowerState powerState;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isInMaintenanceMode() {
        return inMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean inMaintenanceMode) {
        this.inMaintenanceMode = inMaintenanceMode;
    }

    public HostRuntimeInfoNetworkRuntimeInfo getNetworkRuntimeInfo() {
        return networkRuntimeInfo;
    }

    public void setNetworkRuntimeInfo(HostRuntimeInfoNetworkRuntimeInfo networkRuntimeInfo) {
        this.networkRuntimeInfo = networkRuntimeInfo;
    }

    public HostSystemPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(HostSystemPowerState powerState) {
        this.powerState = powerState;
    }
}
