/*
 * Event that carries a single device reference; the field holds null until setPanDevice stores
 * one, and the getter returns it as stored.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: pan device in disconnected state event.
 */
public class PanDeviceInDisconnectedStateEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanDeviceInDisconnectedStateEvent";

    private Reference panDevice;

    public Reference getPanDevice() {
        return panDevice;
    }

    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }
}
