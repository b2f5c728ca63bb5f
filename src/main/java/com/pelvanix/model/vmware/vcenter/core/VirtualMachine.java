package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.VirtualMachineData;

/**
 * What a store program receives: the VirtualMachine payload of an SDM, parsed into its vendor object, and
 * the VirtualMachineData built from it.
 */
public class VirtualMachine extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.VirtualMachine, VirtualMachineData> {
}
