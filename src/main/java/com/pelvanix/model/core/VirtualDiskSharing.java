package com.pelvanix.model.core;

/**
 * Values of virtual disk sharing.
 */
public enum VirtualDiskSharing {
    ;
}
