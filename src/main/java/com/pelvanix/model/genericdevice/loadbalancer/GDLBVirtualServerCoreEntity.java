package com.pelvanix.model.genericdevice.loadbalancer;

import com.pelvanix.model.genericdevice.LBVirtualServer;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;

public class GDLBVirtualServerCoreEntity extends BaseGDCoreEntity<LBVirtualServer> {
}
