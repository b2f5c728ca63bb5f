package com.pelvanix.model.core;

/**
 * Entity: universal security group, a security group a primary manager shares with its secondary ones.
 */
public class UniversalSecurityGroup extends SecurityGroup {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UniversalSecurityGroup.config";
}
