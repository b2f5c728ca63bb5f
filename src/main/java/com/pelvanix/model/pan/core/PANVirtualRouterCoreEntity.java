package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanVirtualRouterEntity;

public class PANVirtualRouterCoreEntity extends BasePANCoreEntity<PanVirtualRouterEntity> {
}
