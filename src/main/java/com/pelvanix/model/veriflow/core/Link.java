package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class Link extends BaseDataEntity {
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
