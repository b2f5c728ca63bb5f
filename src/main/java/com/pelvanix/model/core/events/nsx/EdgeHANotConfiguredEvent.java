/*
 * Adds a single haEnabled flag to NSXManagerBaseEvent; it is false until setHaEnabled(true) is
 * called.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: edge HA not configured event.
 */
public class EdgeHANotConfiguredEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeHANotConfiguredEvent";

    /**
     * A primitive boolean, so there is no unset state separate from false.
     */
    private boolean haEnabled;

    public boolean getHaEnabled() {
        return haEnabled;
    }

    public void setHaEnabled(boolean haEnabled) {
        this.haEnabled = haEnabled;
    }
}
