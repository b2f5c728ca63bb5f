package com.pelvanix.model.core;

/**
 * Values of TCP state.
 */
public enum TCPState {
    ESTABLISHED,
    LISTEN;
}
