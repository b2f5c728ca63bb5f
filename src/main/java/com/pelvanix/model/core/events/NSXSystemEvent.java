package com.pelvanix.model.core.events;

/**
 * Helpers for NSX system event.
 */
public final class NSXSystemEvent {
    private NSXSystemEvent() {
    }

    /**
     * @return the event severity of a severity as the manager reports it ("Critical", "Major",
     *         "High", "Medium", any case); any other ("Low", "Informational") is INFO
     */
    public static Severity mapSeverity(String severity) {
        for (Severity value : Severity.values()) {
            if (value.name().equalsIgnoreCase(severity == null ? null : severity.trim())) {
                return value;
            }
        }
        return Severity.INFO;
    }
}
