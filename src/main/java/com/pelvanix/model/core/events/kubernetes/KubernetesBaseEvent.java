/*
 * Adds to BaseEvent a source node reference, a set of container references and a sourceComponents
 * string. The class is not final and its fields are private, so subclasses reach them only through
 * the accessors.
 */
package com.pelvanix.model.core.events.kubernetes;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: kubernetes base event.
 */
public class KubernetesBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.KubernetesBaseEvent";
    /**
     * A single String rather than a collection, so any number of components share this one value.
     */
    private String sourceComponents;

    private Set<Reference> containers = new LinkedHashSet<>();
    private Reference sourceNode;

    public Set<Reference> getContainers() {
        return containers;
    }

    public void setContainers(Set<Reference> containers) {
        this.containers = containers;
    }

    public Reference getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(Reference sourceNode) {
        this.sourceNode = sourceNode;
    }

    public String getSourceComponents() {
        return sourceComponents;
    }

    public void setSourceComponents(String sourceComponents) {
        this.sourceComponents = sourceComponents;
    }
}
