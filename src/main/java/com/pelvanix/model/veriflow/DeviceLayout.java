package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical path-verification object of the config store.
 */
public class DeviceLayout extends BaseDataEntity {
}
