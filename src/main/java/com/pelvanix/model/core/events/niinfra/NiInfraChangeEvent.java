/*
 * Collects PropertyChange entries in an ordered list that subclasses inherit, so each change event
 * of this family can report which properties changed.
 */
package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.PropertyChange;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: ni infra change event.
 */
public class NiInfraChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NiInfraChangeEvent";

    private List<PropertyChange> changedProperties = new ArrayList<>();

    public List<PropertyChange> getChangedProperties() {
        return changedProperties;
    }

    public void setChangedProperties(List<PropertyChange> changedProperties) {
        this.changedProperties = changedProperties;
    }

    /**
     * Appends through the getter, so the list in place must be non-null and modifiable; duplicate
     * entries are kept.
     */
    public void addChangedProperty(PropertyChange value) {
        getChangedProperties().add(value);
    }
}
