package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;

public class CloudIPSet extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudIPSet.config";
}
