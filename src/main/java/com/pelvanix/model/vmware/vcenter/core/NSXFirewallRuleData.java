package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXFirewallRuleData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXFirewallRuleData.config";
}
