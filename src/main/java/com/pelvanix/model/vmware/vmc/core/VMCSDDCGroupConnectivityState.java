package com.pelvanix.model.vmware.vmc.core;

/**
 * The vmcsddc group connectivity state values the programs name.
 */
public enum VMCSDDCGroupConnectivityState {
    ;
}
