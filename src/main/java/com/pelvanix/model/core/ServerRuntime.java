package com.pelvanix.model.core;

/**
 * A server runtime, as part of the model.
 */
public class ServerRuntime {
    private String powerState;

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    /**
     * @return whether the power state is an up state: powered on (as vCenter writes it, e.g. "poweredOn") or running
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean isPoweredOn() {
        return PowerState.POWEREDON.name().equalsIgnoreCase(powerState)
                || PowerState.RUNNING.name().equalsIgnoreCase(powerState);
    }

    public enum PowerState {
        RUNNING,
        POWEREDOFF,
        SUSPENDED,
        UNKNOWN,
        POWEREDON,
        STANDBY;

    }
}
