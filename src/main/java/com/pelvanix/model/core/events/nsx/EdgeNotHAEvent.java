/*
 * Adds to NSXManagerBaseEvent a host reference and two sets of VM references: one holding VMs and
 * one holding powered-off VMs.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: edge not HA event.
 */
public class EdgeNotHAEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeNotHAEvent";

    /**
     * Null until setHost stores a reference.
     */
    private Reference host;
    /**
     * Both sets start empty and are independent. Nothing keeps poweredOffVms a subset of vms, so
     * callers fill each set themselves.
     */
    private Set<Reference> poweredOffVms = new LinkedHashSet<>();
    private Set<Reference> vms = new LinkedHashSet<>();

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getPoweredOffVms() {
        return poweredOffVms;
    }

    public void setPoweredOffVms(Set<Reference> poweredOffVms) {
        this.poweredOffVms = poweredOffVms;
    }

    public Set<Reference> getVms() {
        return vms;
    }

    public void setVms(Set<Reference> vms) {
        this.vms = vms;
    }
}
