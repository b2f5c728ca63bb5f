package com.pelvanix.model.genericdevice.core;

import com.pelvanix.model.genericdevice.RouterInterface;

public class GDRouterInterfaceCoreEntity extends BaseGDCoreEntity<RouterInterface> {
}
