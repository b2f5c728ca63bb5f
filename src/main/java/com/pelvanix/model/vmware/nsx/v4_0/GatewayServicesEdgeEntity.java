package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX gateway services edge entity object as the collector sends it, read from JSON.
 */
public class GatewayServicesEdgeEntity extends NSXEntity<GatewayServicesEdge> {
}
