package com.pelvanix.model.vmware.vmc.core;

/**
 * The vmcsddc group connectivity state values the programs name: the vendor API's SDDC group
 * connectivity states, in the upper case (words joined by _) the collector sends them in.
 */
public enum VMCSDDCGroupConnectivityState {
    CONNECTED, DELETED, DELETING, DELETION_FAILED, FAILED, PENDING, UNKNOWN;
}
