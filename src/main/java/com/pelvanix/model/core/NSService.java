package com.pelvanix.model.core;

/**
 * Entity: NS service.
 */
public class NSService extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSService.config";
}
