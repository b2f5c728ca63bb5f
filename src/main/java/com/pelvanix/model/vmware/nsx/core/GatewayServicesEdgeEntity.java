package com.pelvanix.model.vmware.nsx.core;

/**
 * What a store program receives: the GatewayServicesEdgeEntity payload of an SDM, parsed into its vendor object, and
 * the EdgeDevice built from it.
 */
public class GatewayServicesEdgeEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity, EdgeDevice> {
}
