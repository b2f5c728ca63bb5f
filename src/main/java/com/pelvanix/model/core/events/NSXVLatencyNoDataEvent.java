package com.pelvanix.model.core.events;

/**
 * Event: NSXV latency no data event.
 */
public class NSXVLatencyNoDataEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXVLatencyNoDataEvent";
}
