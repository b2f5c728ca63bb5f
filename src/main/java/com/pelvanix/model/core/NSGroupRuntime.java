/*
 * Adds only its own entity type key to SecurityGroupRuntime.
 */
package com.pelvanix.model.core;

/**
 * Entity: NS group runtime.
 */
public class NSGroupRuntime extends SecurityGroupRuntime {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSGroupRuntime.config";
}
