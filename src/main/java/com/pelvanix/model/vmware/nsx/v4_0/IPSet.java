/*
 * Extends BaseDataEntity with the fields of one address set: its description, object id, scope,
 * type and the address value itself, with plain accessors and no checks.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical ip set as the programs store it in the config store.
 */
public class IPSet extends BaseDataEntity {
    private String description;
    /**
     * A wrapper Boolean read through isIsUniversal, so the accessor can return null as well as
     * true or false.
     */
    private Boolean isUniversal;
    private String objectId;
    private Scope scope;
    private Type type;
    /**
     * The whole set stays one unparsed string; splitting it into addresses or ranges is left to
     * callers.
     */
    private String value;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
