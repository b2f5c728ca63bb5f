package com.pelvanix.model.genericlb.core;

/**
 * The values of GLBDeviceType of the load-balancer model.
 */
public enum GLBDeviceType {
    F5,
    NSXT,
    NSXV
}
