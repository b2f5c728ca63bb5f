package com.pelvanix.model.veriflow.core;

/**
 * The values of VfHashingUtils of the path-verification model.
 */
public enum VfHashingUtils {
    TI_CATEGORIES
}
