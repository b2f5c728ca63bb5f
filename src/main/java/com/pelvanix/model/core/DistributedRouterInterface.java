/*
 * Declares an entity kind that adds only its own entity type string.
 */
package com.pelvanix.model.core;

/**
 * Entity: distributed router interface.
 */
public class DistributedRouterInterface extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.DistributedRouterInterface.config";
}
