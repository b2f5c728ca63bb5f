package com.pelvanix.model.core;

/**
 * A vCenter resource pool.
 */
public class ResourcePool extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ResourcePool.config";
}
