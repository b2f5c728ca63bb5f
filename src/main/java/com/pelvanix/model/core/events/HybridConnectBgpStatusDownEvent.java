package com.pelvanix.model.core.events;

/**
 * Event: hybrid connect bgp status down event.
 */
public class HybridConnectBgpStatusDownEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HybridConnectBgpStatusDownEvent";
}
