/*
 * Event that names a module and a server by reference, with a set of manager references that
 * starts empty and keeps insertion order.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: module not loaded event.
 */
public class ModuleNotLoadedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ModuleNotLoadedEvent";

    private Set<Reference> managers = new LinkedHashSet<>();
    private Reference module;
    private Reference server;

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
     * Adds through the getter, so the value lands in whatever set setManagers last stored; with
     * the default set, a repeated reference is dropped.
     */
    public void addManager(Reference value) {
        getManagers().add(value);
    }
}
