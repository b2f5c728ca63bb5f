package com.pelvanix.model.core;

/**
 * Values of host connection state.
 */
public enum HostConnectionState {
    OTHER,
    CONNECTED,
    NOTRESPONDING,
    DISCONNECTED;

    /**
     * @return the constant's name
     */
    public String getName() {
        return name();
    }
}
