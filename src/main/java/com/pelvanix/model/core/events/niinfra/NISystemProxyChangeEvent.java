package com.pelvanix.model.core.events.niinfra;

/**
 * Event: NI system proxy change event.
 */
public class NISystemProxyChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NISystemProxyChangeEvent";
}
