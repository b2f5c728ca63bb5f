/*
 * Controller event that adds a set of disconnected controller references to the inherited cluster
 * and manager fields. Its ENTITY_TYPE hides the parent's constant rather than overriding it, since
 * static fields are never overridden.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controller cluster majority event.
 */
public class NSXControllerClusterMajorityEvent extends NSXControllerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllerClusterMajorityEvent";

    private Set<Reference> disconnectedControllers = new LinkedHashSet<>();

    public Set<Reference> getDisconnectedControllers() {
        return disconnectedControllers;
    }

    public void setDisconnectedControllers(Set<Reference> disconnectedControllers) {
        this.disconnectedControllers = disconnectedControllers;
    }
}
