package com.pelvanix.model.core;

/**
 * Values of scsi lun state.
 */
public enum ScsiLunState {
    ;
}
