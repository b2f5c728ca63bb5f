package com.pelvanix.modelnew.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXRedirectRuleData extends BaseDataEntity {
}
