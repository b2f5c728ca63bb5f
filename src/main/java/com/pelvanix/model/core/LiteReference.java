package com.pelvanix.model.core;

/**
 * Entity: lite reference.
 */
public class LiteReference extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.LiteReference.config";
}
