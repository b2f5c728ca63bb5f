package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AWSIPSecVPNLocalEndpoint extends BaseDataEntity {
}
