package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controller not active count event.
 */
public class NSXControllerNotActiveCountEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllerNotActiveCountEvent";

    private Set<Reference> inactiveControllers = new LinkedHashSet<>();
    private Collection<? extends Reference> nsxManagers = new ArrayList<>();

    public Set<Reference> getInactiveControllers() {
        return inactiveControllers;
    }

    public void setInactiveControllers(Set<Reference> inactiveControllers) {
        this.inactiveControllers = inactiveControllers;
    }

    public Collection<? extends Reference> getNsxManagers() {
        return nsxManagers;
    }

    public void setNsxManagers(Collection<? extends Reference> nsxManagers) {
        this.nsxManagers = nsxManagers;
    }
}
