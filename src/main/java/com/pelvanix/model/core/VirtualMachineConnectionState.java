package com.pelvanix.model.core;

/**
 * Values of virtual machine connection state.
 */
public enum VirtualMachineConnectionState {
    ;
}
