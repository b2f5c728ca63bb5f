/*
 * Controller event that adds a set of inactive controller references to the inherited cluster and
 * manager fields. The set starts empty, keeps insertion order, and setInactiveControllers replaces
 * it rather than copying into it.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controller not active count event.
 */
public class NSXControllerNotActiveCountEvent extends NSXControllerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllerNotActiveCountEvent";

    private Set<Reference> inactiveControllers = new LinkedHashSet<>();

    public Set<Reference> getInactiveControllers() {
        return inactiveControllers;
    }

    public void setInactiveControllers(Set<Reference> inactiveControllers) {
        this.inactiveControllers = inactiveControllers;
    }
}
