/*
 * Event that lists the addresses added to one server and the addresses removed from it, each in
 * its own set. Both sets start empty, keep insertion order and drop duplicates by IpAddress
 * equality. Nothing here stops one address from sitting in both sets.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: ip address change event.
 */
public class IpAddressChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.IpAddressChangeEvent";

    private Set<IpAddress> addedIps = new LinkedHashSet<>();
    private Set<IpAddress> deletedIps = new LinkedHashSet<>();
    private Reference server;

    public Set<IpAddress> getAddedIps() {
        return addedIps;
    }

    /**
     * Keeps the caller's set itself, so the caller's later edits change this event too.
     */
    public void setAddedIps(Set<IpAddress> addedIps) {
        this.addedIps = addedIps;
    }

    public Set<IpAddress> getDeletedIps() {
        return deletedIps;
    }

    public void setDeletedIps(Set<IpAddress> deletedIps) {
        this.deletedIps = deletedIps;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }
}
