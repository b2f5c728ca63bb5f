package com.pelvanix.model.core.events;

/**
 * Helpers for nsxsystem event.
 */
public final class NSXSystemEvent {
    private NSXSystemEvent() {
    }
}
