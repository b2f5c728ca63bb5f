package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

public class ServiceInstanceProfile extends BaseDataEntity {
}
