package com.pelvanix.model.core.events;

/**
 * Values of severity.
 */
public enum Severity {
    INFO,
    MEDIUM,
    CRITICAL,
    MAJOR,
    HIGH,
    WARNING;

    /**
     * @return the severity as events carry it ("Critical", "Warning", "Info", ... as
     *         SystemEventSeverityUtil reads them)
     */
    public String getName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
