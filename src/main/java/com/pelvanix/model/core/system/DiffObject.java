/*
 * Record of one changed property path with its old and new values; it has no setters, and the
 * no-argument constructor leaves all three null.
 */
package com.pelvanix.model.core.system;

/**
 * One changed property path of an entity, with its old and new value.
 */
public class DiffObject {

    private String path;
    private Object oldValue;
    private Object newValue;

    public DiffObject() {
    }

    public DiffObject(String path, Object oldValue, Object newValue) {
        this.path = path;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPath() {
        return path;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        // For example, path name with old a and new b prints as name: a -> b; null values print as
        // null.
        return path + ": " + oldValue + " -> " + newValue;
    }
}
