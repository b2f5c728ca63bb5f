package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.L2Bridge;

public class GDL2BridgeCoreEntity extends BaseGDCoreEntity<L2Bridge> {
}
