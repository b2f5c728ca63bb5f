package com.pelvanix.model.vmware.physical.core;

import com.pelvanix.model.core.BaseDataEntity;

public class FortinetNatRule extends BaseDataEntity {
}
