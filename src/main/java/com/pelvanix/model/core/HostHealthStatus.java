package com.pelvanix.model.core;

/**
 * Values of host health status.
 */
public enum HostHealthStatus {
    HEALTHY,
    UNKNOWN;

}
