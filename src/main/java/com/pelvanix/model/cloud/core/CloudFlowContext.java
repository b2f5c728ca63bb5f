package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;

public class CloudFlowContext extends BaseDataEntity {
}
