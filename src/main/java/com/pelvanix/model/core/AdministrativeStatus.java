package com.pelvanix.model.core;

/**
 * Values of administrative status.
 */
public enum AdministrativeStatus {
    UP,
    DOWN,
    NOT_CONFIGURED,
    OTHER,
    UNKNOWN;
}
