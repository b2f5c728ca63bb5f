package com.pelvanix.model.core;

/**
 * Entity: property value.
 */
public class PropertyValue extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PropertyValue.config";

    private String value;

    public PropertyValue() {
    }

    /** A property of the given name and value. */
    public PropertyValue(String name, String value) {
        setPropertyValue(name, value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Sets the property's name and value.
     */
    public void setPropertyValue(String name, String value) {
        setName(name);
        setValue(value);
    }
}
