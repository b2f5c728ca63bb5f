/*
 * Adds to NSXManagerBaseEvent a set of area ids held as Integer objects.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: edge missing interface OSPF area mapping event.
 */
public class EdgeMissingInterfaceOSPFAreaMappingEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeMissingInterfaceOSPFAreaMappingEvent";

    /**
     * Ids keep insertion order and each value appears once, so adding 5 twice leaves one entry; a
     * null id is also accepted.
     */
    private Set<Integer> unusedAreaIds = new LinkedHashSet<>();

    public Set<Integer> getUnusedAreaIds() {
        return unusedAreaIds;
    }

    public void setUnusedAreaIds(Set<Integer> unusedAreaIds) {
        this.unusedAreaIds = unusedAreaIds;
    }
}
