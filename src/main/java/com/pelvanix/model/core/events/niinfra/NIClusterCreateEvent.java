package com.pelvanix.model.core.events.niinfra;

/**
 * Event: NI cluster create event.
 */
public class NIClusterCreateEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NIClusterCreateEvent";
}
