package com.pelvanix.model.genericdevice.loadbalancer;

import com.pelvanix.model.genericdevice.LBPool;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;

public class GDLBPoolCoreEntity extends BaseGDCoreEntity<LBPool> {
}
