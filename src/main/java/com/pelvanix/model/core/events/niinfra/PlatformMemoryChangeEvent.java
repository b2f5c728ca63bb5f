/*
 * Adds the long ramInMB to the inherited changed-property list; it defaults to 0, and any long is
 * accepted.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: platform memory change event.
 */
public class PlatformMemoryChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PlatformMemoryChangeEvent";

    private long ramInMB;

    public long getRamInMB() {
        return ramInMB;
    }

    public void setRamInMB(long ramInMB) {
        this.ramInMB = ramInMB;
    }
}
