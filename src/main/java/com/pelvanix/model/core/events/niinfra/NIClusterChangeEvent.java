package com.pelvanix.model.core.events.niinfra;

/**
 * Event: NI cluster change event.
 */
public class NIClusterChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NIClusterChangeEvent";
}
