package com.pelvanix.model.vmware.vcenter;

public class VirtualMachineRuntimeInfo {
    private String connectionState;
    private String powerState;

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }
}
