package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSServiceGroup extends BaseDataEntity {
}
