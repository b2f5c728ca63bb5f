package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * How a device forwards, beyond its tables: whether it floods layer-2 broadcasts, whether frames
 * may leave through the port (or port group) they came in on, the device it is part of, and
 * what the last validation of the device found.
 */
public class DeviceDetails {
    private boolean l2BroadcastEnabled = true;
    private boolean inPort;
    private boolean inPortOnPortGroup;
    private ParentDeviceInfo parentDeviceInfo;
    private final List<String> validationErrors = new ArrayList<>();
    private boolean emptyDeviceForBlockList;

    public boolean isL2BroadcastEnabled() {
        return l2BroadcastEnabled;
    }

    public void setL2BroadcastEnabled(boolean l2BroadcastEnabled) {
        this.l2BroadcastEnabled = l2BroadcastEnabled;
    }

    public boolean isInPort() {
        return inPort;
    }

    public void setInPort(boolean inPort) {
        this.inPort = inPort;
    }

    public boolean isInPortOnPortGroup() {
        return inPortOnPortGroup;
    }

    public void setInPortOnPortGroup(boolean inPortOnPortGroup) {
        this.inPortOnPortGroup = inPortOnPortGroup;
    }

    public ParentDeviceInfo getParentDeviceInfo() {
        return parentDeviceInfo;
    }

    public void setParentDeviceInfo(ParentDeviceInfo parentDeviceInfo) {
        this.parentDeviceInfo = parentDeviceInfo;
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }

    /** Whether the device is an empty stand-in for a device on the snapshot's block list. */
    public boolean isEmptyDeviceForBlockList() {
        return emptyDeviceForBlockList;
    }

    public void setEmptyDeviceForBlockList(boolean emptyDeviceForBlockList) {
        this.emptyDeviceForBlockList = emptyDeviceForBlockList;
    }
}
