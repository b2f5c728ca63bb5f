package com.pelvanix.model.core;

/**
 * A virtual machine.
 */
public class VirtualMachineData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualMachineData.config";
}
