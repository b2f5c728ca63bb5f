/*
 * Adds the long diskInMB to the inherited changed-property list; it defaults to 0, and any long is
 * accepted.
 */
package com.pelvanix.model.core.events.niinfra;

/**
 * Event: proxy disk change event.
 */
public class ProxyDiskChangeEvent extends NiInfraChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ProxyDiskChangeEvent";

    private long diskInMB;

    public long getDiskInMB() {
        return diskInMB;
    }

    public void setDiskInMB(long diskInMB) {
        this.diskInMB = diskInMB;
    }
}
