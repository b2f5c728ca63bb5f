package com.pelvanix.model.graph;

/** The health of a node of a topology graph, as shown with it. */
public enum Health {
    HEALTHY,
    UNHEALTHY
}
