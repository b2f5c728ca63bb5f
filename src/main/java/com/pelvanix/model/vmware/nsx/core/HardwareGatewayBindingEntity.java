package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.HardwareVTEPL2Bridge;

/**
 * What a store program receives: the HardwareGatewayBindingEntity payload of an SDM, parsed into its vendor object, and
 * the HardwareVTEPL2Bridge built from it.
 */
public class HardwareGatewayBindingEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBindingEntity, HardwareVTEPL2Bridge> {
}
