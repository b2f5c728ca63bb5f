package com.pelvanix.model.veriflow.core.serialization;

import com.pelvanix.model.core.BaseDataEntity;

public class DeviceObjectMapper extends BaseDataEntity {
}
