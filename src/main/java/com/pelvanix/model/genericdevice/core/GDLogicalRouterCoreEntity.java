package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.LogicalRouter;

public class GDLogicalRouterCoreEntity extends BaseGDCoreEntity<LogicalRouter> {
}
