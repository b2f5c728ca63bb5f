package com.pelvanix.model.vmware.policymanager.service;

import com.pelvanix.model.core.BaseDataEntity;

public class PolicyManagerService extends BaseDataEntity {
}
