package com.pelvanix.model.core;

/**
 * Values of disk mode, spelled as the vendor API writes them.
 */
public enum DiskMode {
    persistent, nonpersistent, undoable, independent_persistent, independent_nonpersistent, append;
}
