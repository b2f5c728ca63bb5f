package com.pelvanix.model.genericdevice.loadbalancer;

import com.pelvanix.model.genericdevice.LBPool;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;

/**
 * A generic network device vendor object as its store program receives it, with the canonical object built from it.
 */
public class GDLBPoolCoreEntity extends BaseGDCoreEntity<LBPool> {
}
