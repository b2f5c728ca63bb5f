/*
 * Adds the long ramInMB to the inherited changed-property list; it defaults to 0, and any long is
 * accepted.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: proxy memory change event.
 */
public class ProxyMemoryChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ProxyMemoryChangeEvent";

    private long ramInMB;

    public long getRamInMB() {
        return ramInMB;
    }

    public void setRamInMB(long ramInMB) {
        this.ramInMB = ramInMB;
    }
}
