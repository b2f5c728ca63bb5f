package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudFlowContext extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudFlowContext.config";
}
