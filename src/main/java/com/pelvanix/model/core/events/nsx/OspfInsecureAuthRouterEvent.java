/*
 * Event whose only field of its own is a set of OspfArea values.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import com.pelvanix.model.core.routing.OspfArea;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: ospf insecure auth router event.
 */
public class OspfInsecureAuthRouterEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.OspfInsecureAuthRouterEvent";

    /**
     * Kept in insertion order; an area is dropped as a duplicate only when OspfArea's equals
     * treats it as equal to one already present.
     */
    private Set<OspfArea> insecureAreas = new LinkedHashSet<>();

    public Set<OspfArea> getInsecureAreas() {
        return insecureAreas;
    }

    public void setInsecureAreas(Set<OspfArea> insecureAreas) {
        this.insecureAreas = insecureAreas;
    }
}
