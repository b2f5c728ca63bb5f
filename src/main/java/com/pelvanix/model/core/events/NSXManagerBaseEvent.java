/*
 * Parent for manager events that adds one set of NSX manager references to the inherited event
 * state. The set starts empty, keeps insertion order and drops duplicates.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX manager base event.
 */
public class NSXManagerBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXManagerBaseEvent";

    private Set<Reference> nsxManagers = new LinkedHashSet<>();

    public Set<Reference> getNsxManagers() {
        return nsxManagers;
    }

    public void setNsxManagers(Set<Reference> nsxManagers) {
        this.nsxManagers = nsxManagers;
    }
}
