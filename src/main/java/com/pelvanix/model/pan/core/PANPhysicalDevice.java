package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

public class PANPhysicalDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANPhysicalDevice.config";
}
