package com.pelvanix.model.core;

/**
 * Entity: nsgroup runtime.
 */
public class NSGroupRuntime extends SecurityGroupRuntime {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSGroupRuntime.config";

}
