package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

public class PANServiceGroupDataHelper extends BaseDataEntity {
}
