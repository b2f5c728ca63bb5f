package com.pelvanix.model.core;

/**
 * Values of scsi lun type.
 */
public enum ScsiLunType {
    ;
}
