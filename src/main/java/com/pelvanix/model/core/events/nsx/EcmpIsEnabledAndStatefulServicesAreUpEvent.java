/*
 * Holds the names of enabled stateful services as strings, on top of the fields of
 * NSXManagerBaseEvent.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: ecmp is enabled and stateful services are up event.
 */
public class EcmpIsEnabledAndStatefulServicesAreUpEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EcmpIsEnabledAndStatefulServicesAreUpEvent";

    /**
     * A LinkedHashSet of strings keeps first-seen order and stores each distinct name once; names
     * that differ only in case count as different.
     */
    private Set<String> enabledStatefulServices = new LinkedHashSet<>();

    public Set<String> getEnabledStatefulServices() {
        return enabledStatefulServices;
    }

    public void setEnabledStatefulServices(Set<String> enabledStatefulServices) {
        this.enabledStatefulServices = enabledStatefulServices;
    }
}
