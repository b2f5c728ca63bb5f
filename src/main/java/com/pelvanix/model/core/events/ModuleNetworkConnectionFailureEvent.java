/*
 * Event about a module on a server. It holds destinations both as string ids and as references,
 * plus a set of managers. The two destination sets are separate, so nothing keeps an id in
 * destinationIds matched with a reference in destinations. All three sets start empty, keep
 * insertion order and drop duplicates.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: module network connection failure event.
 */
public class ModuleNetworkConnectionFailureEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ModuleNetworkConnectionFailureEvent";

    private Set<String> destinationIds = new LinkedHashSet<>();
    private Set<Reference> destinations = new LinkedHashSet<>();
    private Set<Reference> managers = new LinkedHashSet<>();
    private Reference module;
    private Reference server;

    public Set<String> getDestinationIds() {
        return destinationIds;
    }

    public void setDestinationIds(Set<String> destinationIds) {
        this.destinationIds = destinationIds;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public Set<Reference> getManagers() {
        return managers;
    }

    public void setManagers(Set<Reference> managers) {
        this.managers = managers;
    }

    public Reference getModule() {
        return module;
    }

    public void setModule(Reference module) {
        this.module = module;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    /**
     * Adds through getManagers, so it writes into any set given to setManagers, and it throws
     * NullPointerException if that set was null.
     */
    public void addManager(Reference value) {
        getManagers().add(value);
    }
}
