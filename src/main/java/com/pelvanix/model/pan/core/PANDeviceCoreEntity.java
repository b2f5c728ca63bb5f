package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanDeviceEntity;

public class PANDeviceCoreEntity extends BasePANCoreEntity<PanDeviceEntity> {
}
