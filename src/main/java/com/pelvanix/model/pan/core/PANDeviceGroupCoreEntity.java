package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanDeviceGroupEntity;

public class PANDeviceGroupCoreEntity extends BasePANCoreEntity<PanDeviceGroupEntity> {
}
