package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX controller cluster majority event.
 */
public class NSXControllerClusterMajorityEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXControllerClusterMajorityEvent";

    private Set<Reference> disconnectedControllers = new LinkedHashSet<>();
    private Collection<? extends Reference> nsxManagers = new ArrayList<>();

    public Set<Reference> getDisconnectedControllers() {
        return disconnectedControllers;
    }

    public void setDisconnectedControllers(Set<Reference> disconnectedControllers) {
        this.disconnectedControllers = disconnectedControllers;
    }

    public Collection<? extends Reference> getNsxManagers() {
        return nsxManagers;
    }

    public void setNsxManagers(Collection<? extends Reference> nsxManagers) {
        this.nsxManagers = nsxManagers;
    }
}
