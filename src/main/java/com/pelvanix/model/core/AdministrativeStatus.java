package com.pelvanix.model.core;

/**
 * The administrative status of an interface (cross-part: the values the switch models use).
 */
public enum AdministrativeStatus {
    UP,
    DOWN,
    NOT_CONFIGURED,
    OTHER,
    UNKNOWN;
}
