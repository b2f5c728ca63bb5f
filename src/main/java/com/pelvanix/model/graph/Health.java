package com.pelvanix.model.graph;

/**
 * Whether the object a graph node stands for is healthy.
 */
public enum Health {
    HEALTHY,
    UNHEALTHY
}
