package com.pelvanix.model.core;

/**
 * A virtual port, as part of the model.
 */
public class VirtualPort {
    private String connectedVirtualPort;

    public String getConnectedVirtualPort() {
        return connectedVirtualPort;
    }

    public void setConnectedVirtualPort(String connectedVirtualPort) {
        this.connectedVirtualPort = connectedVirtualPort;
    }
}
