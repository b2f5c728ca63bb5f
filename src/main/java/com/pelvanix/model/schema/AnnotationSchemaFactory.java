/*
 * Builds one Schema on first request, mapping each entity type to its canonical class from
 * ModelObjectMapper, and returns that same instance afterward.
 */
package com.pelvanix.model.schema;

import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.metamodel.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the {@link Schema} once from the model classes registered with {@link ModelObjectMapper}.
 */
public final class AnnotationSchemaFactory {

    /**
     * volatile lets the double-checked locking in getSchema hand a fully built Schema to other
     * threads.
     */
    private static volatile Schema schema;

    private AnnotationSchemaFactory() {
    }

    public static Schema getSchema() {
        if (schema == null) {
            synchronized (AnnotationSchemaFactory.class) {
                if (schema == null) {
                    // LinkedHashMap keeps the mapper's order; putIfAbsent keeps the first class
                    // for an entity type, so a later class that gives the same type is dropped.
                    Map<String, Class<?>> types = new LinkedHashMap<>();
                    for (Class<?> clazz : ModelObjectMapper.getCanonicalClasses().values()) {
                        types.putIfAbsent(ModelObjectMapper.getEntityTypeForClass(clazz), clazz);
                    }
                    schema = new Schema(types);
                }
            }
        }
        return schema;
    }
}
