package com.pelvanix.model.core;

/**
 * Values of connection status.
 */
public enum ConnectionStatus {
    DOWN,
    OTHER,
    UP;
}
