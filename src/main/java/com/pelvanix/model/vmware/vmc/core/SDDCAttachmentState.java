package com.pelvanix.model.vmware.vmc.core;

/**
 * The sddc attachment state values the programs name.
 */
public enum SDDCAttachmentState {
    FAILED;
}
