package com.pelvanix.model.core;

/**
 * Entity: generic entity.
 */
public class GenericEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericEntity.config";
    private PropertyBag propertyBag;
    private String typeName;


    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
