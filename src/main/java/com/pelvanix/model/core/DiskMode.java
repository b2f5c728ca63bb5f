package com.pelvanix.model.core;

/**
 * Values of disk mode.
 */
public enum DiskMode {
    ;
}
