package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class Link {
    private String nextHopDeviceId;
    private String nextHopInterfaceId;

    public String getNextHopDeviceId() {
        return nextHopDeviceId;
    }

    public void setNextHopDeviceId(String nextHopDeviceId) {
        this.nextHopDeviceId = nextHopDeviceId;
    }

    public String getNextHopInterfaceId() {
        return nextHopInterfaceId;
    }

    public void setNextHopInterfaceId(String nextHopInterfaceId) {
        this.nextHopInterfaceId = nextHopInterfaceId;
    }
}
