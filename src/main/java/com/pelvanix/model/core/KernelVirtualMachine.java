/*
 * A virtual machine entity adding only its entity type to VirtualMachineData.
 */
package com.pelvanix.model.core;

/**
 * Entity: kernel virtual machine.
 */
public class KernelVirtualMachine extends VirtualMachineData {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.KernelVirtualMachine.config";

}
