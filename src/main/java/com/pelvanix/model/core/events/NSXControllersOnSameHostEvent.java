/*
 * Controller event that names one host and a set of NSX controller references, on top of the
 * inherited cluster and manager fields.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controllers on same host event.
 */
public class NSXControllersOnSameHostEvent extends NSXControllerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllersOnSameHostEvent";

    private Reference host;
    /**
     * Declared apart from the field of the same name in NSXControllersDeployedCountEvent; the two
     * classes share only the name.
     */
    private Set<Reference> nsxControllers = new LinkedHashSet<>();

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getNsxControllers() {
        return nsxControllers;
    }

    public void setNsxControllers(Set<Reference> nsxControllers) {
        this.nsxControllers = nsxControllers;
    }
}
