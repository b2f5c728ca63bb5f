package com.pelvanix.model.core.events;

/**
 * Helpers for NSX system event.
 */
public final class NSXSystemEvent {
    private NSXSystemEvent() {
    }
}
