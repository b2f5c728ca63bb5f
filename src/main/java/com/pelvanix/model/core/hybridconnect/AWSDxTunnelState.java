package com.pelvanix.model.core.hybridconnect;

/**
 * Values of AWS dx tunnel state.
 */
public enum AWSDxTunnelState {
    UP,
    DOWN;
}
