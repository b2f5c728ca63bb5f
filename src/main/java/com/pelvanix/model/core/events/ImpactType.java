package com.pelvanix.model.core.events;

/**
 * Values of impact type.
 */
public enum ImpactType {
    RISK,
    HEALTH;

}
