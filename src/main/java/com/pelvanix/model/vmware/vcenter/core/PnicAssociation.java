package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

public class PnicAssociation extends BaseDataEntity {
}
