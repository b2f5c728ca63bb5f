package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class PANDevice extends BaseDataEntity {
    private boolean connected;
    private String deviceCompliance;
    private String ipAddress;
    private Reference logicalDevice;
    private String vendor;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getDeviceCompliance() {
        return deviceCompliance;
    }

    public void setDeviceCompliance(String deviceCompliance) {
        this.deviceCompliance = deviceCompliance;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(Reference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
