package com.pelvanix.model.vmware.vcenter.core;

/**
 * The ipfix state values the programs name.
 */
public enum IpfixState {
    DISABLED,
    ENABLED;
}
