package com.pelvanix.model.metamodel;

/**
 * One attribute of an {@link EntityType}: its name and what it holds, a reference to another
 * entity, a primitive value (text, number, boolean, enum), or an object; single or a collection.
 */
public class AttributeType {
    private final String name;
    private final Class<?> valueClass;
    private final boolean collection;
    private final boolean reference;
    private final boolean primitive;

    public AttributeType(String name, Class<?> valueClass, boolean collection, boolean reference, boolean primitive) {
        this.name = name;
        this.valueClass = valueClass;
        this.collection = collection;
        this.reference = reference;
        this.primitive = primitive;
    }

    public String getName() {
        return name;
    }

    /** @return the class of the value, or of each member for a collection */
    public Class<?> getValueClass() {
        return valueClass;
    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isReference() {
        return reference;
    }

    public boolean isPrimitive() {
        return primitive;
    }

    @Override
    public String toString() {
        return name + ":" + (valueClass == null ? "?" : valueClass.getSimpleName()) + (collection ? "[]" : "");
    }
}
