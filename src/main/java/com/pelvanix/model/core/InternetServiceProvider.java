/*
 * Provider entity that adds only its entity type to BaseDataEntity.
 */
package com.pelvanix.model.core;

/**
 * Entity: internet service provider.
 */
public class InternetServiceProvider extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InternetServiceProvider.config";
}
