package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanManagerInfoEntity;

public class PANManagerCoreEntity extends BasePANCoreEntity<PanManagerInfoEntity> {
}
