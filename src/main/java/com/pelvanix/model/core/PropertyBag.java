package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A property bag, as part of the model.
 */
public class PropertyBag {
    private List<PropertyValue> orUpdatePropertyValues = new ArrayList<>();
    private Set<PropertyValue> propertyValues = new LinkedHashSet<>();

    public List<PropertyValue> getOrUpdatePropertyValues() {
        return orUpdatePropertyValues;
    }

    public void setOrUpdatePropertyValues(List<PropertyValue> orUpdatePropertyValues) {
        this.orUpdatePropertyValues = orUpdatePropertyValues;
    }

    public Set<PropertyValue> getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(Set<PropertyValue> propertyValues) {
        this.propertyValues = propertyValues;
    }

    public void addOrUpdatePropertyValue(PropertyValue value) {
        getOrUpdatePropertyValues().add(value);
    }

    public void addPropertyValue(PropertyValue value) {
        getPropertyValues().add(value);
    }

    /** @return the value of the named property, or null when the bag has none of that name; of several, the last added */
    public String getProperty(String name) {
        String found = null;
        for (PropertyValue value : getPropertyValues()) {
            if (name.equals(value.getName())) {
                found = value.getValue();
            }
        }
        // values added or updated later win over the plain ones
        for (PropertyValue value : getOrUpdatePropertyValues()) {
            if (name.equals(value.getName())) {
                found = value.getValue();
            }
        }
        return found;
    }
}
