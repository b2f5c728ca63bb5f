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

    /**
     * @return the code of the event that the system event of the code tells is over, as the event
     *         properties resource gives it (systemEventInfo's openedEventCode), or null when the
     *         code is no closure code
     */
    public static Integer getOpenedEventCode(int eventCode) {
        for (com.pelvanix.events.SystemEventInfo info : com.pelvanix.programs.events.ProblemEventPropertiesData
                .getProperties().getSystemEventInfoList()) {
            if (info.getEventCode() == eventCode && info.hasOpenedEventCode()) {
                return info.getOpenedEventCode();
            }
        }
        return null;
    }
}
