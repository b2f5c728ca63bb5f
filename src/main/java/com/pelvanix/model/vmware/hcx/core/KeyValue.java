package com.pelvanix.model.vmware.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

public class KeyValue extends BaseDataEntity {
}
