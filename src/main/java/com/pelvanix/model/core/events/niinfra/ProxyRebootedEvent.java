/*
 * Adds no fields; only the inherited changed-property list travels with it.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: proxy rebooted event.
 */
public class ProxyRebootedEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ProxyRebootedEvent";
}
