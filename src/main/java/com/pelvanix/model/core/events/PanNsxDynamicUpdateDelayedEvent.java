/*
 * Event that groups a set of per-security-group dynamic member updates with the manager reference
 * they concern; the two fields are independent plain properties.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: pan nsx dynamic update delayed event.
 */
public class PanNsxDynamicUpdateDelayedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanNsxDynamicUpdateDelayedEvent";

    /**
     * Starts as an empty insertion-ordered set, so iteration follows the order the updates were
     * added.
     */
    private Set<SecurityGroupDynamicMembersUpdate> dynamicMembersUpdates = new LinkedHashSet<>();
    private Reference nsxManager;

    public Set<SecurityGroupDynamicMembersUpdate> getDynamicMembersUpdates() {
        return dynamicMembersUpdates;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes the caller makes to it show
     * through the event.
     */
    public void setDynamicMembersUpdates(Set<SecurityGroupDynamicMembersUpdate> dynamicMembersUpdates) {
        this.dynamicMembersUpdates = dynamicMembersUpdates;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }
}
