package com.pelvanix.model.core;

/**
 * Values of delta disk format.
 */
public enum DeltaDiskFormat {
    nativeFormat;
}
