package com.pelvanix.storage.config;

/**
 * Holds the event state manager of this JVM, once one is registered.
 */
public class EventStateManagerFactory {

    private static final EventStateManagerFactory INSTANCE = new EventStateManagerFactory();

    private volatile EventStateManager eventStateManager;

    public static EventStateManagerFactory getInstance() {
        return INSTANCE;
    }

    /** @return the registered manager, or null when none is registered yet */
    public EventStateManager getEventStateManager() {
        return eventStateManager;
    }

    /** Registers the manager unless one is registered already. */
    public synchronized void registerIfAbsent(EventStateManager manager) {
        if (eventStateManager == null) {
            eventStateManager = manager;
        }
    }
}
