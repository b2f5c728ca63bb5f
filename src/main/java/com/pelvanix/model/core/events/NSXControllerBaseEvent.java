/*
 * Parent for controller events. It adds a controller cluster reference and a set of NSX manager
 * references to the inherited event state. NSXControllerClusterMajorityEvent and the other
 * controller events extend it.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controller base event.
 */
public class NSXControllerBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllerBaseEvent";

    private Reference controllerCluster;
    /**
     * Starts as an empty LinkedHashSet; setNsxManagers replaces it with the caller's own set, not
     * a copy.
     */
    private Set<Reference> nsxManagers = new LinkedHashSet<>();

    public Reference getControllerCluster() {
        return controllerCluster;
    }

    public void setControllerCluster(Reference controllerCluster) {
        this.controllerCluster = controllerCluster;
    }

    public Set<Reference> getNsxManagers() {
        return nsxManagers;
    }

    public void setNsxManagers(Set<Reference> nsxManagers) {
        this.nsxManagers = nsxManagers;
    }
}
