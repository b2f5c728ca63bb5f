package com.pelvanix.model.core.vpn;

/**
 * Values of action.
 */
public enum Action {
    PROTECT;
}
