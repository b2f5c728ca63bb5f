package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanInterfaceEntity;

public class PANInterfaceCoreEntity extends BasePANCoreEntity<PanInterfaceEntity> {
}
