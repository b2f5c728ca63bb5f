package com.pelvanix.model.core.events;

/**
 * Values of impact type.
 */
public enum ImpactType {
    RISK,
    HEALTH;

    /**
     * @return the constant's name
     */
    public String getValue() {
        return name();
    }
}
