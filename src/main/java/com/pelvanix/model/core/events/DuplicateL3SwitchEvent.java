package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One host name used by switches or routers under more than one manager. The switches are the
 * anchor and related entities; their managers are listed apart.
 */
public class DuplicateL3SwitchEvent extends BaseEvent {

    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplicateL3SwitchEvent";

    private Set<Reference> l3SwitchManagers = new LinkedHashSet<>();

    public Set<Reference> getL3SwitchManagers() {
        return l3SwitchManagers;
    }

    public void setL3SwitchManagers(Set<Reference> l3SwitchManagers) {
        this.l3SwitchManagers = l3SwitchManagers;
    }

    public void addL3SwitchManager(Reference manager) {
        l3SwitchManagers.add(manager);
    }
}
