/*
 * A physical server kept as its own entity type, adding only its type key.
 */
package com.pelvanix.model.core;

/**
 * Entity: baremetal host.
 */
public class BaremetalHost extends PhysicalServer {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BaremetalHost.config";
}
