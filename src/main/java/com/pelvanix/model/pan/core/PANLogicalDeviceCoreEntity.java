package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanLogicalDeviceEntity;

public class PANLogicalDeviceCoreEntity extends BasePANCoreEntity<PanLogicalDeviceEntity> {
}
