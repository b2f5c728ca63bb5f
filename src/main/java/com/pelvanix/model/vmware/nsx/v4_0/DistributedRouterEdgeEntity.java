package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX distributed router edge entity object as the collector sends it, read from JSON.
 */
public class DistributedRouterEdgeEntity extends NSXEntity<DistributedRouterEdge> {
}
