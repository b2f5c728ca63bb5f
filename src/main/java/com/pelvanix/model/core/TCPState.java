package com.pelvanix.model.core;

/**
 * Values of tcpstate.
 */
public enum TCPState {
    ESTABLISHED,
    LISTEN;

}
