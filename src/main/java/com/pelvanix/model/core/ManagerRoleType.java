package com.pelvanix.model.core;

/**
 * Values of manager role type.
 */
public enum ManagerRoleType {
    PRIMARY,
    STANDALONE,
    SECONDARY,
    TRANSIT;

    /**
     * @return the role of the given name (any case), or null for a role not known
     */
    public static ManagerRoleType getManagerRoleType(String name) {
        for (ManagerRoleType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
