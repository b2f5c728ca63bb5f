package com.pelvanix.model.core;

/**
 * Entity: universal security group.
 */
public class UniversalSecurityGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UniversalSecurityGroup.config";

    private ScopeType scopeType;

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
