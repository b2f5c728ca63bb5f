package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.L2Bridge;

/**
 * A generic network device vendor object as its store program receives it, with the canonical object built from it.
 */
public class GDL2BridgeCoreEntity extends BaseGDCoreEntity<L2Bridge> {
}
