package com.pelvanix.model.genericdevice.loadbalancer;

import com.pelvanix.model.genericdevice.LBServiceNode;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;

public class GDLBServiceNodeCoreEntity extends BaseGDCoreEntity<LBServiceNode> {
}
