package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class DdmApi extends BaseDataEntity {
}
