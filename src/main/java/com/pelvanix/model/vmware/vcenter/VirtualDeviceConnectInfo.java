package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual device connect info object as the collector sends it, read from JSON.
 */
public class VirtualDeviceConnectInfo {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
