package com.pelvanix.model.core.events;

/**
 * Event: underlay device generic event.
 */
public class UnderlayDeviceGenericEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.UnderlayDeviceGenericEvent";
}
