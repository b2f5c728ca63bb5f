package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanVirtualSystemEntity;

public class PANVirtualSystemCoreEntity extends BasePANCoreEntity<PanVirtualSystemEntity> {
}
