/*
 * Adds no fields; only the inherited changed-property list travels with it.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: platform rebooted event.
 */
public class PlatformRebootedEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PlatformRebootedEvent";
}
