package com.pelvanix.model.metamodel;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types of the model. A type is found by its entity type string or by the simple name of its
 * class, or of a class or interface of the model that a registered class extends (e.g. "IEvent"
 * for what all events have).
 */
public class Schema {

    private static final String MODEL_PACKAGE = "com.pelvanix.model";

    private final Map<String, Class<?>> types;
    private final Map<String, Class<?>> bySimpleName = new LinkedHashMap<>();
    private final Map<String, EntityType> entityTypes = new ConcurrentHashMap<>();

    public Schema(Map<String, Class<?>> types) {
        this.types = Collections.unmodifiableMap(types);
        for (Class<?> clazz : types.values()) {
            Deque<Class<?>> todo = new ArrayDeque<>();
            todo.add(clazz);
            while (!todo.isEmpty()) {
                Class<?> c = todo.poll();
                if (!c.getName().startsWith(MODEL_PACKAGE)) {
                    continue;
                }
                bySimpleName.putIfAbsent(c.getSimpleName(), c);
                if (c.getSuperclass() != null) {
                    todo.add(c.getSuperclass());
                }
                Collections.addAll(todo, c.getInterfaces());
            }
        }
    }

    /**
     * @param typeName an entity type string or a class simple name
     * @return the type, or null for a name the schema does not hold
     */
    public EntityType getType(String typeName) {
        Class<?> clazz = types.get(typeName);
        if (clazz == null) {
            clazz = bySimpleName.get(typeName);
        }
        if (clazz == null) {
            return null;
        }
        Class<?> c = clazz;
        return entityTypes.computeIfAbsent(typeName, n -> new EntityType(n, c));
    }

    /**
     * @return the class of the type, or null for a name the schema does not hold
     */
    public Class<?> getTypeClass(String typeName) {
        EntityType type = getType(typeName);
        return type == null ? null : type.getJavaClass();
    }
}
