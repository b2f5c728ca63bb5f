package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;

public class GLBMethod extends BaseDataEntity {
}
