package com.pelvanix.model.core;

/**
 * Values of scsi lun state (the LUN's operational state), spelled as the vendor API writes them.
 */
public enum ScsiLunState {
    unknownState, ok, error, off, quiesced, degraded, lostCommunication, timeout;
}
