/*
 * Adds only its own entity type key to Service.
 */
package com.pelvanix.model.core;

/**
 * Entity: NS service.
 */
public class NSService extends Service {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSService.config";
}
