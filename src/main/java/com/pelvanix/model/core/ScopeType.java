package com.pelvanix.model.core;

/**
 * Values of scope type.
 */
public enum ScopeType {
    GLOBAL_MANAGER,
    MULTI_MANAGER,
    SINGLE_MANAGER;

    /** The value a scope is written with: the constant's name. */
    public String getValue() {
        return name();
    }
}
