package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.DistributedRouterEdgeEntity;

/**
 * What a store program receives: the DistributedRouterEdgeEntity payload of an SDM, parsed into its vendor object, and
 * the EdgeDevice built from it.
 */
public class DistributedRouterEntity extends BaseNsxEntity<DistributedRouterEdgeEntity, EdgeDevice> {
}
