package com.pelvanix.model.core;

/**
 * Values of network protocol.
 */
public enum NetworkProtocol {
    TCP,
    UDP,
    ICMP;
}
