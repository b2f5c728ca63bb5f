package com.pelvanix.model.core;

/**
 * The members a security tag is attached to.
 */
public class SecurityTagRuntime extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTagRuntime.config";
}
