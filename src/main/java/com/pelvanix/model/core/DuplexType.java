package com.pelvanix.model.core;

/**
 * The duplex of a port (cross-part: the values the switch helpers use).
 */
public enum DuplexType {
    FULL,
    OTHER,
    NOT_AVAILABLE;
}
