package com.pelvanix.model.core.hybridconnect;

/**
 * Values of connectivity type.
 */
public enum ConnectivityType {
    VPN,
    DX;
}
