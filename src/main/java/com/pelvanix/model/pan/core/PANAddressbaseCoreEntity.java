package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanAddressbaseEntity;

public class PANAddressbaseCoreEntity extends BasePANCoreEntity<PanAddressbaseEntity> {
}
