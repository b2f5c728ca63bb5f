/*
 * Carries only an NSX manager reference for a failed VTEP ping; the reference is null until
 * setNsxManager stores one.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: vtep failed ping event.
 */
public class VtepFailedPingEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VtepFailedPingEvent";

    private Reference nsxManager;

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }
}
