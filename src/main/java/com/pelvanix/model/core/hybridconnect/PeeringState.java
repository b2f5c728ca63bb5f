package com.pelvanix.model.core.hybridconnect;

/**
 * Values of peering state.
 */
public enum PeeringState {
    DOWN;
}
