package com.pelvanix.model.core;

/**
 * A server runtime, as part of the model.
 */
public class ServerRuntime {
    private String powerState;
    private boolean poweredOn;

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    public void setPoweredOn(boolean poweredOn) {
        this.poweredOn = poweredOn;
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
