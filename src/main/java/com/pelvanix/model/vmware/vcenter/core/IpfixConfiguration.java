package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

public class IpfixConfiguration extends BaseDataEntity {
}
