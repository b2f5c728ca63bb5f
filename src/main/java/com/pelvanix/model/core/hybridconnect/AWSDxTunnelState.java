package com.pelvanix.model.core.hybridconnect;

/**
 * Values of awsdx tunnel state.
 */
public enum AWSDxTunnelState {
    ;

}
