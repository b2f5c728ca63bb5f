/*
 * Event holding a set of group references on top of the base event fields. The set starts empty
 * and keeps insertion order.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: arkin application member limit event.
 */
public class ArkinApplicationMemberLimitEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ArkinApplicationMemberLimitEvent";

    private Set<Reference> arkinGroup = new LinkedHashSet<>();

    public Set<Reference> getArkinGroup() {
        return arkinGroup;
    }

    /**
     * Stores the given set object itself, not a copy, so later changes to it show in the event.
     */
    public void setArkinGroup(Set<Reference> arkinGroup) {
        this.arkinGroup = arkinGroup;
    }
}
