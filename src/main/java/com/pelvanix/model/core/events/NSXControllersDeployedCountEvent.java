/*
 * Controller event that adds its own set of NSX controller references to the inherited cluster and
 * manager fields. The set starts empty, and setNsxControllers stores the caller's set itself.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controllers deployed count event.
 */
public class NSXControllersDeployedCountEvent extends NSXControllerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllersDeployedCountEvent";

    private Set<Reference> nsxControllers = new LinkedHashSet<>();

    public Set<Reference> getNsxControllers() {
        return nsxControllers;
    }

    public void setNsxControllers(Set<Reference> nsxControllers) {
        this.nsxControllers = nsxControllers;
    }
}
