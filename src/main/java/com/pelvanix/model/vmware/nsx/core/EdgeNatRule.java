package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

public class EdgeNatRule extends BaseDataEntity {
}
