package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.LogicalRouter;

/**
 * A generic network device vendor object as its store program receives it, with the canonical object built from it.
 */
public class GDLogicalRouterCoreEntity extends BaseGDCoreEntity<LogicalRouter> {
}
