package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Where a device sits in the topology drawing of a snapshot: the object type of the device and
 * whether a position was laid out for it (a fresh layout has none yet).
 */
public class DeviceLayout extends BaseDataEntity {
    private int deviceObjectType;
    private boolean laidOut;

    public DeviceLayout() {
    }

    public DeviceLayout(int deviceObjectType, boolean laidOut) {
        this.deviceObjectType = deviceObjectType;
        this.laidOut = laidOut;
    }

    public int getDeviceObjectType() {
        return deviceObjectType;
    }

    public boolean isLaidOut() {
        return laidOut;
    }

    public void setLaidOut(boolean laidOut) {
        this.laidOut = laidOut;
    }
}
