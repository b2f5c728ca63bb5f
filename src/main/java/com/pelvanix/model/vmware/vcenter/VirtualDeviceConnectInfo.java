package com.pelvanix.model.vmware.vcenter;

public class VirtualDeviceConnectInfo {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
