package com.pelvanix.model.core;

/**
 * Entity: security tag association data.
 */
public class SecurityTagAssociationData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTagAssociationData.config";
}
