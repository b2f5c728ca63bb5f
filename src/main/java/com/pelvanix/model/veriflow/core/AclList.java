package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AclList extends BaseDataEntity {
}
