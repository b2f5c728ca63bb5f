package com.pelvanix.storage.config;

/** Holds the event state manager of this process, once one is registered. */
public final class EventStateManagerFactory {

    private static final EventStateManagerFactory INSTANCE = new EventStateManagerFactory();

    private volatile EventStateManager eventStateManager;

    private EventStateManagerFactory() {
    }

    public static EventStateManagerFactory getInstance() {
        return INSTANCE;
    }

    /** @return the registered manager, or null when none is registered yet */
    public EventStateManager getEventStateManager() {
        return eventStateManager;
    }

    public void setEventStateManager(EventStateManager eventStateManager) {
        this.eventStateManager = eventStateManager;
    }
}
