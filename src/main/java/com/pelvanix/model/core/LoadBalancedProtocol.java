package com.pelvanix.model.core;

/**
 * Values of load balanced protocol.
 */
public enum LoadBalancedProtocol {
    VARP,
    VRRP,
    GLBP,
    HSRP,
    Other,
    MAGP;
}
