package com.pelvanix.model.core;

/**
 * Values of manager role type.
 */
public enum ManagerRoleType {
    PRIMARY,
    STANDALONE,
    SECONDARY,
    TRANSIT;
}
