package com.pelvanix.model.core;

/**
 * Entity: nsservice.
 */
public class NSService extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSService.config";

}
