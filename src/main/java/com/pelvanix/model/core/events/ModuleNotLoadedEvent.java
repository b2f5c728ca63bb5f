package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: module not loaded event.
 */
public class ModuleNotLoadedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ModuleNotLoadedEvent";
    private Reference module;
    private Reference server;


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
}
