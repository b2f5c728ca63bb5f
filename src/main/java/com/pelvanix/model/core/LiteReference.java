package com.pelvanix.model.core;

import java.util.Objects;

/**
 * A light reference to an entity: its model key string and name, with no entity behind it. Used
 * where data contracts list members of groups and applications.
 */
public class LiteReference {

    public String modelKey;
    public String name;

    public LiteReference() {
    }

    public LiteReference(String modelKey, String name) {
        this.modelKey = modelKey;
        this.name = name;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getName() {
        return name;
    }

    /** Two references are equal when they name the same model key. */
    @Override
    public boolean equals(Object o) {
        return o instanceof LiteReference && Objects.equals(modelKey, ((LiteReference) o).modelKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(modelKey);
    }

    @Override
    public String toString() {
        return modelKey + "(" + name + ")";
    }
}
