package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanZoneEntity;

public class PANZoneCoreEntity extends BasePANCoreEntity<PanZoneEntity> {
}
