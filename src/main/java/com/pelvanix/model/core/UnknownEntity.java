package com.pelvanix.model.core;

/**
 * Entity: unknown entity.
 */
public class UnknownEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UnknownEntity.config";
}
