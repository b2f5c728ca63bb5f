package com.pelvanix.model.core;

/**
 * Values of host connection state.
 */
public enum HostConnectionState {
    OTHER,
    CONNECTED,
    NOTRESPONDING,
    DISCONNECTED;

}
