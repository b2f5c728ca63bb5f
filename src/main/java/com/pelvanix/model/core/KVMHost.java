/*
 * A physical server entity whose only addition is its entity type.
 */
package com.pelvanix.model.core;

/**
 * Entity: KVM host.
 */
public class KVMHost extends PhysicalServer {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.KVMHost.config";
}
