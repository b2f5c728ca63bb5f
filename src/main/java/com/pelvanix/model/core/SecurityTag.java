package com.pelvanix.model.core;

/**
 * A security tag.
 */
public class SecurityTag extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTag.config";
}
