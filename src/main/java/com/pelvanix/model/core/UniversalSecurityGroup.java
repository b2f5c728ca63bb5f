package com.pelvanix.model.core;

/**
 * Entity: universal security group.
 */
public class UniversalSecurityGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UniversalSecurityGroup.config";
}
