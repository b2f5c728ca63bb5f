/*
 * Extends BaseDataEntity with what identifies one group member: its object id, a type name as
 * text, and scope and type objects, all stored and returned without checks.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical member as the programs store it in the config store.
 */
public class Member extends BaseDataEntity {
    private String objectId;
    /**
     * Free text kept beside the typed type field; nothing here keeps the two consistent.
     */
    private String objectTypeName;
    private Scope scope;
    private Type type;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
