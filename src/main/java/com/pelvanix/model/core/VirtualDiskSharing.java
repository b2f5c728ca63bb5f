package com.pelvanix.model.core;

/**
 * Values of virtual disk sharing, spelled as the vendor API writes them.
 */
public enum VirtualDiskSharing {
    sharingNone, sharingMultiWriter;
}
