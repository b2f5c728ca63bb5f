/*
 * Holds a VM's runtime state: its connection state, host reference and power state.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual machine runtime info object as the collector sends it, read from JSON.
 */
public class VirtualMachineRuntimeInfo {
    /**
     * When read from JSON, this value goes through VirtualMachineConnectionState.fromValue. That
     * method throws IllegalArgumentException for any string outside its five constants, so an
     * unknown state fails deserialization.
     */
    private VirtualMachineConnectionState connectionState;
    private ManagedObjectReference host;
    /**
     * A plain String, so any power state value is kept exactly as sent.
     */
    private String powerState;

    public VirtualMachineConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(VirtualMachineConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }
}
