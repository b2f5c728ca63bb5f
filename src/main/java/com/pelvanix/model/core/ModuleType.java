package com.pelvanix.model.core;

/**
 * Values of module type.
 */
public enum ModuleType {
    OTHER;
}
