package com.pelvanix.model.core;

/**
 * Values of duplex type.
 */
public enum DuplexType {
    FULL,
    OTHER,
    NOT_AVAILABLE;
}
