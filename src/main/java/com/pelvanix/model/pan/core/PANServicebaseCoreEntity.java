package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanServicebaseEntity;

public class PANServicebaseCoreEntity extends BasePANCoreEntity<PanServicebaseEntity> {
}
