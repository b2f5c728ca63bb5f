package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.BaseDataEntity;

public class DeviceLayout extends BaseDataEntity {
}
