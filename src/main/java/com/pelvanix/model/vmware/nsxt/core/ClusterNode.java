package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

public class ClusterNode extends BaseDataEntity {
}
