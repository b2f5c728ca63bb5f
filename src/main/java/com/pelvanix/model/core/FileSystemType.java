package com.pelvanix.model.core;

/**
 * Values of file system type.
 */
public enum FileSystemType {
    VMFS,
    NFS,
    VSAN,
    CIFS,
    VFAT,
    UNKNOWN_FILE_SYSTEM_TYPE;
}
