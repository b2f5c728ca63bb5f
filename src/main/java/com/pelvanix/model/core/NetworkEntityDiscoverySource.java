package com.pelvanix.model.core;

/**
 * Values of network entity discovery source.
 */
public enum NetworkEntityDiscoverySource {
    USER_DEFINED,
    PHYSICAL,
    VIRTUAL;
}
