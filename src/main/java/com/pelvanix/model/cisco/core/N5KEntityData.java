package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

public class N5KEntityData extends BaseDataEntity {
}
