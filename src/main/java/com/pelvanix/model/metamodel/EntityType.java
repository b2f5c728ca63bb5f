/*
 * Describes a model type by the readable bean properties of its Java class, found once through
 * java.beans introspection in the constructor. Each property becomes an AttributeType recording
 * whether it is a collection or array, the class of its value or members, and whether that class
 * is a Reference or a primitive-like value. Lookups by name go through the map, and getAttributes
 * gives them sorted by name.
 */
package com.pelvanix.model.metamodel;

import com.pelvanix.model.core.Reference;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A type of the model with its attributes: the readable bean properties of its class (or
 * interface), in name order.
 */
public class EntityType {
    private final String name;
    private final Class<?> javaClass;
    private final Map<String, AttributeType> attributes = new LinkedHashMap<>();

    public EntityType(String name, Class<?> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(javaClass).getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                if (read == null || "class".equals(pd.getName())) {
                    continue;
                }
                // Write-only properties and the "class" property every bean gets from getClass()
                // are skipped, so only readable properties become attributes.
                attributes.put(pd.getName(), attributeOf(pd.getName(), read));
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException("Cannot read the properties of " + javaClass.getName(), e);
        }
    }

    private static AttributeType attributeOf(String name, Method read) {
        Class<?> type = read.getReturnType();
        boolean collection = Collection.class.isAssignableFrom(type) || type.isArray();
        Class<?> valueClass = type;
        if (type.isArray()) {
            valueClass = type.getComponentType();
        } else if (collection) {
            // For List<? extends Reference> the wildcard's upper bound gives Reference, so the
            // attribute is a reference collection; for Set<List<String>> the raw type List is
            // used.
            valueClass = elementClass(read.getGenericReturnType());
        }
        boolean reference = valueClass != null && Reference.class.isAssignableFrom(valueClass);
        boolean primitive = valueClass != null && isPrimitive(valueClass);
        return new AttributeType(name, valueClass, collection, reference, primitive);
    }

    /**
     * Returns null for a raw collection or a type-variable element, which leaves the reference and
     * primitive flags both false.
     */
    private static Class<?> elementClass(Type type) {
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof WildcardType) {
                arg = ((WildcardType) arg).getUpperBounds()[0];
            }
            if (arg instanceof ParameterizedType) {
                arg = ((ParameterizedType) arg).getRawType();
            }
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    private static boolean isPrimitive(Class<?> c) {
        // Enums, strings and other CharSequences, boxed numbers, Boolean and Character all count
        // as primitive, besides the Java primitives.
        return c.isPrimitive() || c.isEnum() || CharSequence.class.isAssignableFrom(c) || Number.class.isAssignableFrom(c)
                || c == Boolean.class || c == Character.class;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public List<AttributeType> getAttributes() {
        // Builds a new sorted copy on each call, because the map keeps the introspector's order.
        List<AttributeType> list = new ArrayList<>(attributes.values());
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return Collections.unmodifiableList(list);
    }

    /** @return the attribute with the name, or null when the type has none */
    public AttributeType getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    @Override
    public String toString() {
        return name;
    }
}
