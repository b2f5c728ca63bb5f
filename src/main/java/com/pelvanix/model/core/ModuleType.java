package com.pelvanix.model.core;

/**
 * Values of module type.
 */
public enum ModuleType {
    KERNEL,
    OTHER,
    USER_SPACE;
}
