package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AWSHostRuntime extends BaseDataEntity {
}
