package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

public class RuleDirectionMap extends BaseDataEntity {
}
