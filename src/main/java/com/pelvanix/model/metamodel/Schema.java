package com.pelvanix.model.metamodel;

import java.util.Collections;
import java.util.Map;

/**
 * The types of the model: each entity type string with the class of its objects.
 */
public class Schema {

    private final Map<String, Class<?>> types;

    public Schema(Map<String, Class<?>> types) {
        this.types = Collections.unmodifiableMap(types);
    }

    /**
     * @return the class of an entity type, or null for a type the schema does not hold
     */
    public Class<?> getType(String entityType) {
        return types.get(entityType);
    }
}
