/*
 * Records one change to a property: its path, a change type, the old and new values as strings,
 * and, for collection properties, the string entries added and removed. It is a plain holder;
 * nothing checks that the filled fields fit the change type, and every getter returns the stored
 * object directly.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.PropertyChangeType;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A property change, as part of the model.
 */
public class PropertyChange {
    /**
     * Both entry sets start empty and keep insertion order. Their setters store the caller's set
     * itself, so a null argument makes the getter return null.
     */
    private Set<String> addedToCollection = new LinkedHashSet<>();
    private Set<String> deletedFromCollection = new LinkedHashSet<>();
    private PropertyChangeType propertyChangeType;
    private String propertyPath;
    private String oldValue;
    private String newValue;

    public Set<String> getAddedToCollection() {
        return addedToCollection;
    }

    public void setAddedToCollection(Set<String> addedToCollection) {
        this.addedToCollection = addedToCollection;
    }

    public Set<String> getDeletedFromCollection() {
        return deletedFromCollection;
    }

    public void setDeletedFromCollection(Set<String> deletedFromCollection) {
        this.deletedFromCollection = deletedFromCollection;
    }

    public PropertyChangeType getPropertyChangeType() {
        return propertyChangeType;
    }

    public void setPropertyChangeType(PropertyChangeType propertyChangeType) {
        this.propertyChangeType = propertyChangeType;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
