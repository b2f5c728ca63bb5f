/*
 * Adds to NSXManagerBaseEvent the set of interfaces that are down, held as references.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: edge interfaces down event.
 */
public class EdgeInterfacesDownEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeInterfacesDownEvent";

    /**
     * Begins empty, keeps insertion order and holds equal references only once. setDownInterfaces
     * replaces the set with the caller's own set.
     */
    private Set<Reference> downInterfaces = new LinkedHashSet<>();

    public Set<Reference> getDownInterfaces() {
        return downInterfaces;
    }

    public void setDownInterfaces(Set<Reference> downInterfaces) {
        this.downInterfaces = downInterfaces;
    }
}
