package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanInterfaceSwitchPortEntity;

public class PANInterfaceSwitchPortCoreEntity extends BasePANCoreEntity<PanInterfaceSwitchPortEntity> {
}
