package com.pelvanix.model.core;

/**
 * A network interface, as part of the model: whether it is connected.
 */
public class NetworkInterface extends BaseDataEntity {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
