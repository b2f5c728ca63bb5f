package com.pelvanix.model.core;

/**
 * Entity: generic entity.
 */
public class GenericEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericEntity.config";

    private String typeName;

    /** A generic entity carries its properties in its bag, so it starts with an empty one. */
    public GenericEntity() {
        setPropertyBag(new PropertyBag());
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
