/*
 * Extends NSXControllerBaseEvent with one controller reference and a set of NSX controller
 * references. The two are kept side by side, with no check that the single controller belongs to
 * the set.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXControllerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: controller sys log server event.
 */
public class ControllerSysLogServerEvent extends NSXControllerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ControllerSysLogServerEvent";

    private Reference controller;
    /**
     * Starts empty and keeps insertion order; equal references are held only once.
     */
    private Set<Reference> nsxControllers = new LinkedHashSet<>();

    public Reference getController() {
        return controller;
    }

    public void setController(Reference controller) {
        this.controller = controller;
    }

    public Set<Reference> getNsxControllers() {
        return nsxControllers;
    }

    public void setNsxControllers(Set<Reference> nsxControllers) {
        this.nsxControllers = nsxControllers;
    }
}
