package com.pelvanix.model.core;

/**
 * Entity: search stream runtime data.
 */
public class SearchStreamRuntimeData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SearchStreamRuntimeData.config";
}
