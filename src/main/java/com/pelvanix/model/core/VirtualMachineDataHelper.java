package com.pelvanix.model.core;

/**
 * Helpers for virtual machine data.
 */
public final class VirtualMachineDataHelper {
    private VirtualMachineDataHelper() {
    }
}
