package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.DistributedRouterEdgeEntity;

public class DistributedRouterEntity extends BaseNsxEntity<DistributedRouterEdgeEntity, DeviceDistributedRouter> {
}
