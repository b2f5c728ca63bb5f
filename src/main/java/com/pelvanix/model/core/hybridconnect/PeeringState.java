package com.pelvanix.model.core.hybridconnect;

/**
 * Values of peering state: a direct connect BGP peer's status (up, down, unknown in the cloud
 * provider's API reference), in upper case as the collector sends it.
 */
public enum PeeringState {
    UP,
    DOWN,
    UNKNOWN;
}
