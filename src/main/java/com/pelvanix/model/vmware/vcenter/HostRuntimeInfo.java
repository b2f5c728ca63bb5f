package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host runtime info object as the collector sends it, read from JSON.
 */
public class HostRuntimeInfo {
    private String connectionState;
    private boolean inMaintenanceMode;
    private HostRuntimeInfoNetworkRuntimeInfo networkRuntimeInfo;
    private String powerState;

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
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

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }
}
