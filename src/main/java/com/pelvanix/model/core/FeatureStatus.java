package com.pelvanix.model.core;

/**
 * Values of feature status.
 */
public enum FeatureStatus {
    GREEN,
    YELLOW,
    RED,
    UNKNOWN;

    public String getStatus() {
        return name();
    }

    /**
     * @return the status of the given name (any case); UNKNOWN for a status not known
     */
    public static FeatureStatus getFeatureStatus(String name) {
        for (FeatureStatus value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
