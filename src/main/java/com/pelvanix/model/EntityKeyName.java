package com.pelvanix.model;

import com.pelvanix.model.graph.PropertyBag;

import java.util.Objects;

/**
 * An entity by its model key string with its name, and properties that go with it (e.g. the IP
 * address an endpoint was asked for by).
 */
public class EntityKeyName {
    private final String modelKey;
    private final String name;
    private PropertyBag propertyBag = new PropertyBag();

    public EntityKeyName(String modelKey, String name) {
        this.modelKey = modelKey;
        this.name = name;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityKeyName)) {
            return false;
        }
        EntityKeyName that = (EntityKeyName) o;
        return Objects.equals(modelKey, that.modelKey) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelKey, name);
    }

    @Override
    public String toString() {
        return modelKey + (name == null ? "" : " (" + name + ")");
    }
}
