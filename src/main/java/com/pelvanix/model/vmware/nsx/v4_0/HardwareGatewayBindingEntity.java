package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX hardware gateway binding entity object as the collector sends it, read from JSON.
 */
public class HardwareGatewayBindingEntity extends NSXEntity<HardwareGatewayBinding> {
}
