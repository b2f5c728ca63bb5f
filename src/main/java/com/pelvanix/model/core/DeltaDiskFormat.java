package com.pelvanix.model.core;

/**
 * Values of delta disk format, spelled as the vendor API writes them.
 */
public enum DeltaDiskFormat {
    redoLogFormat, nativeFormat, seSparseFormat;
}
